// Stand-in for the Repro SDK's push receiver (analytics and push service; not served): records the
// pushes handed to it.
package io.repro.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReproReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        received.add(intent)
    }

    companion object {
        val received = mutableListOf<Intent>()
    }
}
