/*
 * Pins the dialog's window to the bottom of the screen at half the display height.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup

/**
 * The disclosure dialog in the lower half of the screen.
 */
class DisclosureLowerHalfView(private val activity: Activity) : DisclosureDialog(activity) {
    override fun onStart() {
        super.onStart()
        window?.setGravity(Gravity.BOTTOM)
        // Applied on each start; a display 2400 pixels high gives a 1200-pixel window.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.displayMetrics.heightPixels / 2)
    }
}
