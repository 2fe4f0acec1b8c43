/*
 * createIntent packs an options bundle into an intent that can be started from outside an
 * activity. onCreate reads title, message and url back out of it into an alert dialog. Any way of
 * closing the dialog finishes the activity.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows a notification's title and message in a dialog; with a URL, a button opens it.
 */
public class AINotificationWindow extends Activity {
    AlertDialog dialog;

    static Intent createIntent(Context context, Bundle options) {
        Intent intent = new Intent(context, AINotificationWindow.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(options);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras an empty bundle is read, so the dialog has no title or message.
        Bundle options = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String url = AIUtils.objectToNonNullString(options.get("url"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(options.getString("title"))
                .setMessage(options.getString("message"))
                .setOnDismissListener(d -> finish())
                .setNegativeButton(android.R.string.ok, null);
        // The second button is added only for a non-empty URL. It hands the URL to whichever app
        // handles ACTION_VIEW.
        if (!url.isEmpty()) {
            builder.setPositiveButton("詳細を見る", (d, which) ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        dialog = builder.show();
    }
}
