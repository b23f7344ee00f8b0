/*
 * Robolectric tests of the connect button on MainActivity, run against BackendStub through the
 * Host helpers. Each test starts from Host.reset(). The connected() helper brings the screen to
 * state 2, which every connected assertion waits for. The tests then check dialog messages,
 * started intents and the running state of AlraVioService.
 */
package alravio.free.vpn.proxy.main

import alravio.free.vpn.proxy.base.vpn.AlraVioService
import alravio.free.vpn.proxy.purchase.PromotePurchaseActivity
import android.content.Intent
import android.provider.Settings
import com.itop.vpn.R
import dialogs.RatingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonParser
import stub.BackendStub
import prefs.AppPreferences
import state.AppState
import stub.Host
import stub.ShadowVpnBuilder

/** The VPN button's cycle: connect, failures, cancel, disconnect, locale change. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * Taps connect, grants consent, and waits for state 2 with an IP line starting "Virtual IP".
     */
    private fun connected(): MainActivity {
        val main = Host.launch()!!
        Host.click(main.mViewContainer.flConnect)
        Host.consent(main, true)
        assertTrue(Host.await { main.connectControl.state == 2 && main.mViewContainer.tvIp.text.startsWith("Virtual IP") })
        return main
    }

    /**
     * Finds a server by IP across every country and city of the loaded list. If none matches,
     * first throws and the test fails.
     */
    private fun server(ip: String) = AppState.serverList.flatMap { c -> c.cities.flatMap { it.servers } }.first { it.ip == ip }

    @Test
    fun grantedConsentConnectsAndOpensTheResultPage() {
        val main = connected()
        assertTrue(AlraVioService.isRunning())
        assertTrue(Host.texts(main).contains("Frankfurt, Germany"))
        assertTrue(AppPreferences.getInstance().connectStartTime() > 0)
        // A successful connect opens ResultActivity with request code 666 and type 1.
        val result = shadowOf(main).nextStartedActivityForResult
        assertEquals(666, result.requestCode)
        assertEquals(1, result.intent.getIntExtra("type", 0))
        val page = Robolectric.buildActivity(ResultActivity::class.java, result.intent).setup().get()
        // Leaving the result page by Back must still set result code 666.
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(666, shadowOf(page).resultCode)
    }

    @Test
    fun refusedConsentShowsTheAlwaysOnTipsAndReturnsToIdle() {
        val main = Host.launch()!!
        Host.click(main.mViewContainer.flConnect)
        Host.consent(main, false)
        // Refused consent shows the always-on VPN tip, and its positive button opens the system
        // VPN settings.
        assertEquals(main.getString(R.string.always_on_vpn_tips), Host.message())
        assertEquals(0, main.connectControl.state)
        Host.click(R.id.btnPositive)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun failuresShowTheirDialogWithRetryAndActions() {
        val main = Host.launch()!!
        // Connecting to this address must end in the city-full dialog. That dialog offers the
        // promote page and a feedback chooser.
        main.mPresenter.connectTo(server("203.0.113.11"))
        assertTrue(Host.await { Host.message() == main.getString(R.string.the_city_service_is_load_full) })
        Host.click(R.id.tvPromote)
        assertEquals(PromotePurchaseActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        Host.click(R.id.tvFeedback)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        val first = Host.dialog()
        // Retry dismisses the first dialog and shows a new one.
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { Host.dialog() !== first && Host.dialog().isShowing })
        assertFalse(first.isShowing)
        main.mPresenter.connectTo(server("198.51.100.11"))
        // A different address fails with the connect-failed message naming Frankfurt.
        assertTrue(Host.await { Host.message() == main.getString(R.string.failed_to_connect_to_server, "Frankfurt") })
    }

    @Test
    fun fourthLocalFailureAsksToRestartTheDevice() {
        // With refuse set on ShadowVpnBuilder, attempts 1 to 3 show device_error and attempt 4
        // asks for a restart. Each attempt must show a new dialog.
        ShadowVpnBuilder.refuse = true
        val main = Host.launch()!!
        for (attempt in 1..4) {
            val before = Host.dialog()
            Host.click(main.mViewContainer.flConnect)
            Host.consent(main, true)
            assertNotSame(before, Host.dialog())
            val text = if (attempt < 4) R.string.device_error else R.string.device_error_restart_device
            assertEquals(main.getString(text), Host.message())
            Host.dialog().dismiss()
        }
    }

    @Test
    fun cancelStopsOrKeepsTheAttempt() {
        val main = Host.launch()!!
        // A second tap during an attempt asks whether to cancel it. Positive cancels the attempt;
        // negative keeps it going.
        main.mViewContainer.flConnect.performClick()
        main.mViewContainer.flConnect.performClick()
        Host.click(R.id.btnPositive)
        assertEquals(0, main.connectControl.state)
        val shown = Host.dialog()
        // A failure that arrives after the cancel must leave the dialog on screen unchanged.
        main.onVpnConnectFail("network_exception", "after the cancel")
        assertTrue(Host.dialog() === shown)
        main.mViewContainer.flConnect.performClick()
        main.mViewContainer.flConnect.performClick()
        Host.click(R.id.btnNegative)
        Host.consent(main, true)
        assertTrue(Host.await { main.connectControl.state == 2 })
    }

    @Test
    fun disconnectShowsTheSessionAndTheRatingPrompt() {
        val main = connected()
        // Takes the result page started on connect off the queue, so the next call returns the one
        // started on disconnect.
        shadowOf(main).nextStartedActivityForResult
        Host.click(main.mViewContainer.flConnect)
        Host.click(R.id.btnNegative)
        assertTrue(Host.await { main.connectControl.state == 0 && !AlraVioService.isRunning() })
        val result = shadowOf(main).nextStartedActivityForResult
        // The disconnect page gets type 2 and a session time such as 00:00:07, and then the rating
        // dialog appears.
        assertEquals(2, result.intent.getIntExtra("type", 0))
        assertTrue(result.intent.getStringExtra("time")!!.matches(Regex("00:00:\\d\\d")))
        assertTrue(Host.dialog() is RatingDialog)
    }

    @Test
    fun localeChangeKeepsTheConnectionAndTurnsTheArrowForArabic() {
        val old = connected()
        // Switching to Arabic recreates the activity. The new instance must find the VPN still
        // connected and mirror the arrow to 180 degrees.
        RuntimeEnvironment.setQualifiers("ar")
        val controller = Host.launched.last()
        controller.configurationChange()
        val main = controller.get()
        assertNotSame(old, main)
        assertTrue(Host.await { main.connectControl.state == 2 })
        assertEquals(180f, main.mViewContainer.ivArrow.rotationY)
    }

    @Test
    fun restrictedRegionOnConnectFinishesOnOk() {
        val main = Host.launch()!!
        // Overriding the caller after launch gives the region_restriction dialog on connect, and
        // OK on it finishes the activity.
        BackendStub.callerOverride = "127.0.0.2"
        Host.click(main.mViewContainer.flConnect)
        assertTrue(Host.await { Host.message() == main.getString(R.string.region_restriction) })
        Host.click(R.id.btnPositive)
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiredTokenWhileConnectedDisconnectsThenSignsIn() {
        val main = connected()
        val old = AppState.userInfo!!
        // An expiry of 1 lies in the past. The next tap on the button therefore disconnects and
        // signs in for a new token.
        AppState.userInfo = old.copy(tokenExpireAt = 1)
        Host.click(main.mViewContainer.flConnect)
        assertTrue(Host.await { !AlraVioService.isRunning() && AppState.userInfo!!.token != old.token })
    }

    @Test
    fun starGuideOnConnectWaitsForItsInterval() {
        // A review config with zero install days and a one-day interval shows the rating dialog on
        // the first connect.
        BackendStub.config.add("reviewConfig", JsonParser.parseString("""{"type":3,"enabled":true,"installDays":0,"intervalDays":1}"""))
        connected()
        assertTrue(Host.dialog() is RatingDialog)
        Host.dialog().cancel()
        // Cancelling the prompt stores the review time. A later connected callback within the
        // interval then shows no new dialog.
        assertTrue(Host.await { AppPreferences.getInstance().lastReviewTime() > 0 })
        val main = Host.launched.last().get()
        val shown = Host.dialog()
        main.onVpnConnected(main.mPresenter.vpnConnector.connectInfo!!, false, true)
        assertTrue(Host.dialog() === shown)
    }
}
