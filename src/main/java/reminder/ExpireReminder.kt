/*
 * Cancels the expiry reminder by its id 2, which differs from StatusService's id 1, so the status
 * notification stays up.
 */
package reminder

import alravio.free.vpn.proxy.ITop
import android.app.NotificationManager

/** The VIP expiry reminder notification. */
class ExpireReminder private constructor() {
    fun dismissNotification() = ITop.context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)

    companion object {
        const val NOTIFICATION_ID = 2
        val instance = ExpireReminder()
    }
}
