// Stand-in for androidx's notification builder: hands each call on to the framework's Notification.Builder.
package A

import android.app.Notification
import android.content.Context

class m_2(context: Context, channelId: String) {
    private val builder = Notification.Builder(context, channelId)

    fun e(title: CharSequence?): m_2 = apply { builder.setContentTitle(title) }

    fun d(text: CharSequence?): m_2 = apply { builder.setContentText(text) }

    fun i(icon: Int): m_2 = apply { builder.setSmallIcon(icon) }

    @Suppress("DEPRECATION")
    fun h(priority: Int): m_2 = apply { builder.setPriority(priority) }

    fun g(ongoing: Boolean): m_2 = apply { builder.setOngoing(ongoing) }

    fun a(): Notification = builder.build()
}
