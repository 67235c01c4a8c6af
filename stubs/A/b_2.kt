// Stand-in for androidx's activity helper: asks the activity for the permissions.
package A

import android.app.Activity

object b_2 {
    fun f(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
