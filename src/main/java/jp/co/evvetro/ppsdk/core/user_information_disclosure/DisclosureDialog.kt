/*
 * Builds the dialog's views once in init and fills the texts on each show(entity) call. Every
 * dismissal goes through the dismiss listener to DisclosureCallbackHolder's callback.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity

/**
 * The disclosure as a dialog: title, scrolling content and a close button. Closing it calls the
 * app's callback.
 */
open class DisclosureDialog(activity: Activity) : Dialog(activity) {
    private val titleView = TextView(activity)
    private val contentView = TextView(activity)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        titleView.textSize = 18f
        layout.addView(titleView)
        // Zero height with weight 1 gives the scroll view all the height left between the title
        // and the button.
        layout.addView(ScrollView(activity).apply { addView(contentView) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(Button(activity).apply {
            text = "閉じる"
            setOnClickListener { dismiss() }
        })
        setContentView(layout)
        // Fires on any dismissal, by the button or otherwise, and does nothing while no callback
        // is set.
        setOnDismissListener { DisclosureCallbackHolder.callback?.invoke() }
    }

    fun show(entity: DisclosureEntity) {
        // Texts are set before show(); a null title or content shows as empty.
        titleView.text = entity.title
        contentView.text = entity.content
        show()
    }
}
