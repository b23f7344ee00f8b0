/*
 * Holds the actions for the main screen's dialog buttons. Each action takes the dialog or view it
 * acts on and calls back into MainActivity. Every retry variant shares one body: dismiss the
 * dialog, then press the connect button, whose effect depends on ConnectControl's state at that
 * moment. A region restriction closes the screen whether the dialog is confirmed or cancelled. The
 * fail actions open the promotion purchase screen or share the connection log.
 */
package connect

import alravio.free.vpn.proxy.main.MainActivity
import alravio.free.vpn.proxy.purchase.PromotePurchaseActivity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import com.itop.vpn.R
import log.FileLogger
import log.Logs

/** Dismisses the error dialog and tries the connection again. */
open class RetryListener(private val activity: MainActivity) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
        // Reuses the normal click path, so the retry does whatever ConnectControl.click would do
        // for the current state.
        activity.connectControl.click()
    }
}

/**
 * The subclasses add no behaviour; they only give each error dialog its own type.
 */
class LocalErrorRetryListener(activity: MainActivity) : RetryListener(activity)
class ServerConnectRetryListener(activity: MainActivity) : RetryListener(activity)
class ServerLoadRetryListener(activity: MainActivity) : RetryListener(activity)
class VpnTokenRetryListener(activity: MainActivity) : RetryListener(activity)
class NetworkRetryListener(activity: MainActivity) : RetryListener(activity)
class UnknownErrorRetryListener(activity: MainActivity) : RetryListener(activity)

class RegionRestrictionOkListener(private val activity: MainActivity) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
        activity.finish()
    }
}

class RegionRestrictionCancelListener(private val activity: MainActivity) : DialogInterface.OnCancelListener {
    /**
     * Cancelling by back or outside touch also leaves the screen, the same as the OK button.
     */
    override fun onCancel(dialog: DialogInterface) = activity.finish()
}

object AlwaysOnCancelListener : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) = dialog.dismiss()
}

/** Opens the system VPN settings, where another always-on VPN can be turned off. */
class AlwaysOnSettingsListener(private val activity: MainActivity) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
        try {
            // If no app handles the VPN settings action, the exception is caught and only a
            // warning is logged.
            activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            Logs.console.warn("AlwaysOnSettings", e.toString())
        }
    }
}

class ConnectFailPromoteListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) = activity.startActivity(Intent(activity, PromotePurchaseActivity::class.java))
}

/** Shares the connection log as plain text. */
class ConnectFailFeedbackListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Uses the "vpn" tag's log file. A missing file shares an empty text rather than failing.
        val file = FileLogger.instance.file("vpn")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, if (file.exists()) file.readText() else "")
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.feedback)))
    }
}
