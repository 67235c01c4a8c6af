package shared

// The icons that the app's notifications show: framework drawables, so the app ships none.
object Drawables {
    const val notificationIcon: Int = android.R.drawable.ic_menu_share
}
