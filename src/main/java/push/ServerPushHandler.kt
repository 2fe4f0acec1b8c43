/*
 * Contract for one push kind: it checks the raw Intent with a Context at hand.
 */
package push

import android.content.Context
import android.content.Intent

/** One kind of server push: handleIntent returns true when it took the push. */
interface ServerPushHandler {
    fun handleIntent(context: Context, intent: Intent): Boolean
}
