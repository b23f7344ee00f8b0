/*
 * Posts or replaces the status notification each time the service is started, using the VPN's
 * running state at that moment.
 */
package service

import alravio.free.vpn.proxy.base.vpn.AlraVioService
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.itop.vpn.R

/** Shows the VPN status notification on the channel that the main screen creates. */
class StatusService : Service() {
    /**
     * Notifying again with the same id updates the existing notification instead of adding a
     * second one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(if (AlraVioService.isRunning()) R.string.connected else R.string.disconnected)
        val notification = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(AlraVioService.isRunning())
            .build()
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
        // Not sticky: if the system kills the process, the service stays down until something
        // starts it again.
        return START_NOT_STICKY
    }

    /**
     * The service cannot be bound; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
