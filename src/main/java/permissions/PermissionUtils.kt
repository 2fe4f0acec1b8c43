/*
 * Tells whether a permission is granted to the context, through checkSelfPermission.
 */
package permissions

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtils {
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
