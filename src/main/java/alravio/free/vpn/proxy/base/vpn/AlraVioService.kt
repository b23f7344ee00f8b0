/*
 * VPN service that builds one tunnel interface per start, for the server passed in the intent, and
 * reports the outcome to VpnConnector.current. It stops on an ACTION_VPN_DISABLE broadcast, on
 * system revoke or on destroy. The static running flag, read through isRunning, keeps a stop from
 * being handled twice.
 */
package alravio.free.vpn.proxy.base.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import bean.VpnServer
import log.FileLogger
import manager.VpnConnector
import java.net.InetAddress

/** The VPN service: brings the interface up for the chosen server and stops on ACTION_VPN_DISABLE. */
class AlraVioService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras default to the reason "manual" and request code 0.
            stop(intent.getStringExtra("reason") ?: "manual", intent.getIntExtra("requestCode", 0), intent.getBundleExtra("bundle"))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is not exported, so the broadcast must come from within the app.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(ACTION_VPN_DISABLE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val server = intent?.getSerializableExtra("server") as? VpnServer ?: return START_NOT_STICKY
        // A repeated start closes the previous interface before replacing it.
        tun?.close()
        tun = try {
            // One host address and a default route send all IPv4 traffic into the interface.
            // establish returns null when the app is not prepared for VPN, and the code below
            // treats that like an exception.
            Builder().setSession(server.region)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        } catch (e: Exception) {
            FileLogger.instance.log("establish failed: $e", "vpn")
            null
        }
        if (tun == null) {
            running = false
            stopSelf()
            VpnConnector.current?.onServiceFailed("local_abnormal", "the VPN interface could not be established")
        } else {
            running = true
            FileLogger.instance.log("interface up for ${server.ip}", "vpn")
            VpnConnector.current?.onServiceConnected()
        }
        return START_NOT_STICKY
    }

    private fun stop(reason: String, requestCode: Int, bundle: Bundle?) {
        // onRevoke and onDestroy both end up here, so the guard makes the listener hear only one
        // stop.
        if (!running) return
        tun?.close()
        tun = null
        running = false
        FileLogger.instance.log("stopped: $reason", "vpn")
        stopSelf()
        VpnConnector.current?.onServiceStopped(reason, requestCode, bundle)
    }

    override fun onRevoke() = stop("system", 0, null)

    override fun onDestroy() {
        unregisterReceiver(receiver)
        stop("system", 0, null)
        super.onDestroy()
    }

    companion object {
        const val ACTION_VPN_DISABLE = "com.darkmagic.android.message.event.ACTION_VPN_DISABLE"
        @Volatile private var running = false

        fun isRunning(): Boolean = running
    }
}
