/*
 * Robolectric tests of the main screen's side entries: the message bar, the promotion and update
 * dialogs, holiday pricing and VIP state, the lucky draw and menu, and the prompts on resume. Most
 * tests preset prefs or add JSON to BackendStub.config before launch. They then check the dialog
 * texts and the intents the screen starts.
 */
package alravio.free.vpn.proxy.main

import alravio.free.vpn.proxy.luckydraw.LuckyDrawActivity
import alravio.free.vpn.proxy.menu.MenuActivity
import alravio.free.vpn.proxy.purchase.HolidayPromotionActivity
import alravio.free.vpn.proxy.purchase.PromotePurchaseActivity
import alravio.free.vpn.proxy.purchase.PurchaseActivity
import android.content.Intent
import android.view.View
import android.widget.TextView
import bean.ServerTime
import com.google.gson.JsonParser
import com.itop.vpn.R
import dialogs.LoadingDialog
import dialogs.PromotionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.AppPreferences
import service.StatusService
import stub.BackendStub
import stub.Host

/** Messages, promotions, VIP state and the other entries of the main screen. */
@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    private val prefs get() = AppPreferences.getInstance()

    @Before
    fun setUp() = Host.reset()

    /**
     * Takes the next activity the main screen started off the queue, or returns null when none is
     * left.
     */
    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity

    @Test
    fun messageBarOpensItsPageAndStaysClosed() {
        // Presets a launch count of 2 before launching. In that state the assertions below expect
        // the message bar to be visible.
        prefs.putLong("launch_count", 2)
        val main = Host.launch()!!
        val bar = main.mViewContainer
        assertEquals(View.VISIBLE, bar.llMessage.visibility)
        assertEquals("New servers :", bar.tvMessageTitle.text.toString())
        Host.click(bar.llMessage)
        // The message link is started from the application context, so it is read from the
        // application's shadow.
        assertEquals("https://example.com/news", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        Host.click(bar.ivMessageClose)
        assertEquals(View.INVISIBLE, bar.llMessage.visibility)
        // Once closed, the bar also stays hidden on the next launch.
        assertEquals(View.INVISIBLE, Host.launch()!!.mViewContainer.llMessage.visibility)
    }

    @Test
    fun promotionAndUpdateDialogsOpenTheirTargets() {
        prefs.putLong("launch_count", 2)
        val main = Host.launch()!!
        // Waits for the update dialog titled "Update 1.1". If that never happens, the last shown
        // message becomes the failure text.
        assertTrue(Host.message(), Host.await { Host.dialog().findViewById<TextView>(R.id.tvTitle).text == "Update 1.1" })
        Host.click(R.id.btnPositive)
        assertEquals("https://example.com/app", started(main).dataString)
        // Exactly one PromotionDialog must have been shown, and its button opens the partner's
        // store page.
        val promotion = ShadowDialog.getShownDialogs().single { it is PromotionDialog }
        assertEquals("Partner VPN", promotion.findViewById<TextView>(R.id.tvTitle).text.toString())
        Host.click(promotion.findViewById<View>(R.id.btnPositive))
        assertEquals("market://details?id=com.example.partner", started(main).dataString)
    }

    @Test
    fun vipStatusDecidesThePromoteButtonFlagAndRenewDialog() {
        val now = System.currentTimeMillis() / 1000
        // A holiday promotion running from a minute ago to a minute ahead, in seconds, makes the
        // promote button read "80% OFF".
        BackendStub.config.add("holidayPromotion", JsonParser.parseString("""{"enabled":true,"startTime":${now - 60},"endTime":${now + 60},"type":2}"""))
        val main = Host.launch()!!
        assertEquals("80% OFF", main.mViewContainer.tvPromote.text.toString())
        Host.click(main.mViewContainer.flPromote)
        // The promote tap starts the page for result with code 999, and also() discards the
        // matching plain start record.
        val promotionPage = shadowOf(main).nextStartedActivityForResult.also { started(main) }
        assertEquals(999, promotionPage.requestCode)
        ServerTime.offset = 120_000 // the promotion has ended when the user comes back, offline
        BackendStub.stop()
        shadowOf(main).receiveResult(promotionPage.intent, 0, null)
        // Coming back from the page with the backend down must leave no loading dialog showing.
        assertTrue(Host.await { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } })
        BackendStub.start(fresh = false)
        // An expired VIP gives the expired_tips dialog, whose OK opens PurchaseActivity with from
        // 6. An active VIP shows the flag and hides the promote button.
        BackendStub.makeVip("", expired = true)
        main.mPresenter.refreshAccount(false)
        assertTrue(Host.await { Host.message() == main.getString(R.string.expired_tips) })
        Host.click(R.id.btnPositive)
        val renew = started(main)
        assertEquals(PurchaseActivity::class.java.name to 6, renew.component?.className to renew.getIntExtra("from", 0))
        BackendStub.makeVip("")
        main.mPresenter.refreshAccount(false)
        assertTrue(Host.await { main.mViewContainer.ivFlag.visibility == View.VISIBLE })
        assertEquals(View.GONE, main.mViewContainer.flPromote.visibility)
    }

    @Test
    fun luckyDrawMenuAndLaunchExtras() {
        // Launching with from 2 must start PurchaseActivity somewhere among the started
        // activities. The sequence ends at the first null.
        val main = Host.launch(Intent().putExtra("from", 2))!!
        assertTrue(generateSequence { started(main) }.any { it.component?.className == PurchaseActivity::class.java.name })
        assertEquals(View.VISIBLE, main.mViewContainer.rlMove.visibility)
        Host.click(main.mViewContainer.rlMove)
        assertEquals(LuckyDrawActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        // Opening the lucky draw records first_click_draw, and the close icon hides the gift
        // entry.
        assertTrue(prefs.getLong("first_click_draw", 0L) > 0)
        Host.click(main.mViewContainer.imGiftClose)
        assertEquals(View.GONE, main.mViewContainer.rlMove.visibility)
        Host.click(main.mViewContainer.flIntoMenu)
        val menu = shadowOf(main).nextStartedActivityForResult
        assertEquals(MenuActivity::class.java.name to 888, menu.intent.component?.className to menu.requestCode)
        // A menu result of 888 finishes the main screen.
        shadowOf(main).receiveResult(menu.intent, 888, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun resumeShowsSplitTunnelingOnceAndAppliesTheNetworkSolution() {
        // A split tunneling time two days back, together with remote Network_Solution_Type C,
        // makes the launch show the split tunneling offer.
        prefs.putLong("split_tunneling_time", System.currentTimeMillis() - 2 * 86400000L)
        BackendStub.config.add("remote", JsonParser.parseString("""{"Network_Solution_Type":"C"}"""))
        val main = Host.launch()!!
        assertEquals(main.getString(R.string.split_tunneling_vip_desc), Host.message())
        Host.click(R.id.btnPositive)
        val subscribe = started(main)
        assertEquals(PromotePurchaseActivity::class.java.name to 1, subscribe.component?.className to subscribe.getIntExtra("from", 0))
        // The launch also starts StatusService.
        assertEquals(StatusService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        Host.launched.last().pause().resume()
        // After a pause and resume, the stored network_solution becomes 3, and the offer has still
        // been shown only once.
        assertTrue(Host.await { prefs.getInt("network_solution", 0) == 3 })
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView?>(R.id.tvMessage)?.text == main.getString(R.string.split_tunneling_vip_desc) })
    }
}
