// Stand-in for androidx's ContextCompat: asks the context whether the permission is granted.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
