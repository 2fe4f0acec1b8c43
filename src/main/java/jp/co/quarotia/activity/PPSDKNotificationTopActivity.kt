/*
 * Passes the tapped notification's intent to PPNoticeManager with the application context, then
 * closes without showing a screen.
 */
package jp.co.quarotia.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.evvetro.ppsdk.notice.PPNoticeManager

class PPSDKNotificationTopActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PPNoticeManager.onNoticeClick(intent, applicationContext)
        finish()
    }
}
