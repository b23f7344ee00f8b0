package stub

import alravio.free.vpn.proxy.base.vpn.AlraVioService
import alravio.free.vpn.proxy.main.MainActivity
import alravio.free.vpn.proxy.welcome.WelcomeActivity
import android.app.Activity
import android.app.Dialog
import bean.ServerTime
import com.itop.vpn.R
import service.StatusService
import state.AppConfig
import state.AppState
import state.Config
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dialogs.LoadingDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part under Robolectric, as Android would do it: launches the app, builds the activities
 * and services it starts, and lets the main looper run while the background work ends.
 */
object Host {
    /** The main screens launched since the last reset, newest last. */
    val launched = ArrayList<ActivityController<MainActivity>>()

    /** Runs the main looper until [done] holds (at most 10 s; background threads run for real). */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A new app process: the app's static state as at a cold start, and a fresh backend. */
    fun reset() {
        launched.forEach { if (!it.get().isDestroyed) runCatching { it.destroy() } } // a window of an earlier test may fail to detach
        launched.clear()
        Thread.sleep(300) // lets the requests the old screens had in flight end before the state is reset
        AppState.userInfo = null
        AppState.basicInfo = null
        AppState.selectedServer = null
        AppState.isRecreate = false
        AppState.keepConnectState = false
        AppState.serverList = emptyList()
        ServerTime.offset = 0
        AppConfig.get().config = Config()
        AppConfig::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(AppConfig.get(), false)
        AlraVioService::class.java.getDeclaredField("running").apply { isAccessible = true }.set(null, false)
        AdNetwork.fill = null
        Store.paidOrders.clear()
        ShadowVpnBuilder.refuse = false
        BackendStub.start()
    }

    /** The dialog shown last, its message, and a click on one of its views. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun message(): String = dialog().findViewById<TextView?>(R.id.tvMessage)?.text.toString()

    fun click(view: View) {
        view.performClick()
        await { true }
    }

    fun click(id: Int) = click(dialog().findViewById<View>(id))

    /** Answers the VPN consent the activity asked for, then builds the services the app started. */
    fun consent(activity: Activity, granted: Boolean) {
        var request: ShadowActivity.IntentForResult? = null
        await { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 100 }?.also { request = it } != null }
        shadowOf(activity).receiveResult(request!!.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        while (startNextService()) await { true }
    }

    /** Starts the launcher activity and follows it to the main screen; null when the welcome screen stays. */
    fun launch(extras: Intent = Intent()): MainActivity? {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, extras).setup().get()
        var next: Intent? = null
        await { shadowOf(welcome).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }?.also { next = it } != null }
        val intent = next ?: return null
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }.get()
        await { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        return main
    }

    /** The next service the app started, built and started as Android would. */
    fun startNextService(): Boolean {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return false
        when (intent.component?.className) {
            AlraVioService::class.java.name -> Robolectric.buildService(AlraVioService::class.java, intent).create().startCommand(0, 1)
            StatusService::class.java.name -> Robolectric.buildService(StatusService::class.java, intent).create().startCommand(0, 1)
        }
        return true
    }

    /** The visible texts of an activity's window, in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
