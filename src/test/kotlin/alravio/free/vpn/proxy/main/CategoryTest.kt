/*
 * Robolectric tests that drive the main screen through the Host helpers against BackendStub. One
 * test checks which category rows a given caller sees. The other picks servers through
 * ChooseServerActivity and follows the connection from one server to the next.
 */
package alravio.free.vpn.proxy.main

import androidx.recyclerview.widget.RecyclerView
import com.itop.vpn.R
import item.ServerVpnItem
import item.SmartVpnItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppPreferences
import stub.BackendStub
import stub.Host

/** Categories on the main screen and the server choice. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * The !! fails the test when the row at that position has not been laid out.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps the category row, picks the list's row [pick] and hands the choice back to the main screen. */
    private fun choose(main: MainActivity, category: Int, pick: Int): item.VpnItem {
        Host.click(row(main.mViewContainer.rvCategory, category))
        val request = shadowOf(main).nextStartedActivityForResult
        // A tap on a category must start the server list with request code 101.
        assertEquals(101, request.requestCode)
        val list = Robolectric.buildActivity(ChooseServerActivity::class.java, request.intent).setup().get()
        val servers = list.findViewById<RecyclerView>(R.id.rvServers)
        Host.await { servers.findViewHolderForAdapterPosition(pick) != null }
        Host.click(row(servers, pick))
        val result = shadowOf(list).resultIntent
        // Hands the list's result back as if ChooseServerActivity had finished, so the main
        // screen's result handling runs.
        shadowOf(main).receiveResult(request.intent, shadowOf(list).resultCode, result)
        Host.await { true }
        @Suppress("DEPRECATION")
        return result.getParcelableExtra("vpnItem")!!
    }

    @Test
    fun categoriesFollowTheCountryAndTheRecommendation() {
        // Presets the stored category connect count to 3 and the caller address before launch.
        AppPreferences.getInstance().putInt("category_connect_count", 3)
        BackendStub.callerOverride = "127.0.0.3"
        val texts = Host.texts(Host.launch()!!)
        // For this caller, the WhatsApp row replaces the social one. The label right after "For
        // gaming" must be "Recommended", and gaming must come before WhatsApp.
        assertTrue(texts.contains("For WhatsApp"))
        assertFalse(texts.contains("For social"))
        assertEquals("Recommended", texts[texts.indexOf("For gaming") + 1])
        assertTrue(texts.indexOf("For gaming") < texts.indexOf("For WhatsApp"))
    }

    @Test
    fun choosingAServerConnectsThenChangesItAfterADisconnect() {
        val main = Host.launch()!!
        val first = choose(main, 0, 1) as ServerVpnItem
        assertTrue(first.server.categories.contains(4))
        // Choosing a server saves its category, 4 here, as the last category.
        assertEquals(4, AppPreferences.getInstance().lastCategory())
        Host.consent(main, true)
        assertTrue(Host.await { main.connectControl.state == 2 })
        assertTrue(Host.texts(main).contains("${first.server.region}, ${first.server.country}"))
        val second = choose(main, 2, 2) as ServerVpnItem
        // Picking another server while connected brings up a dialog. Its positive button accepts
        // the change, which then needs consent again.
        Host.click(R.id.btnPositive)
        Host.consent(main, true)
        assertTrue(Host.await { main.connectControl.state == 2 && main.mPresenter.vpnConnector.connectInfo?.server == second.server })
        // Row 0 of the list is the smart choice, and choosing it while connected shows the
        // reselect_vpn message.
        assertTrue(choose(main, 2, 0) is SmartVpnItem)
        assertEquals(main.getString(R.string.reselect_vpn), Host.message())
    }
}
