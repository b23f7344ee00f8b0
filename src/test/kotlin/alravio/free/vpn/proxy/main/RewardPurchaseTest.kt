/*
 * Exercises, under Robolectric, the main screen's free VIP reward offer, its ads, and product
 * purchases with order binding, driving the app through Host and checking dialog messages, view
 * visibility, preferences and started activities. Before every test, Host.reset restores
 * cold-start app state, reloads the backend, clears any ad fill and empties paid orders, so an ad
 * or a paid order appears only when a test sets one. Host.await runs the main looper until a
 * condition holds, so background requests to the loopback backend finish before each check.
 */
package alravio.free.vpn.proxy.main

import ads.Ad
import alravio.free.vpn.proxy.menu.MenuActivity
import android.app.Activity
import android.view.View
import billing.BillingError
import com.google.gson.JsonParser
import com.itop.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppPreferences
import stub.AdNetwork
import stub.BackendStub
import stub.Host
import stub.Store

/** The reward offer, ads, purchase and order binding through their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RewardPurchaseTest {
    /**
     * Each activity the filled ad was shown on, in call order; tests compare it or count its size.
     */
    private val shown = ArrayList<Activity>()

    @Before
    fun setUp() = Host.reset()

    /**
     * Without this the ad stub never fills, so every ad request gives null.
     */
    private fun fill() {
        AdNetwork.fill = object : Ad {
            override fun show(activity: Activity) {
                shown += activity
            }
        }
    }

    @Test
    fun rewardOfferWithoutAdWithoutNetworkAndWithAFilledAd() {
        val main = Host.launch()!!
        main.onConnectButtonClicked()
        // No fill yet after reset, so the reward ad request ends in reward_no_ad.
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { Host.message() == main.getString(R.string.reward_no_ad) })
        BackendStub.stop()
        main.mPresenter.loadRewardAd(main)
        assertTrue(Host.await { Host.message() == main.getString(R.string.network_exception_tip) })
        // fresh = false keeps the backend's sessions, so tokens the app already holds still work;
        // a fresh start clears them and the reward path answers token_error.
        BackendStub.start(fresh = false)
        fill()
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { Host.message() == main.getString(R.string.get_free_vip_success, "24") })
        // The reward ad was shown exactly once, on the main screen.
        assertEquals(listOf(main), shown)
        assertTrue(AppPreferences.getInstance().getLong("last_reward_vip_time", 0L) > 0)
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { main.mViewContainer.ivFlag.visibility == View.VISIBLE && main.mViewContainer.flPromote.visibility == View.GONE })
    }

    @Test
    fun adsShowOnlyWhereEnabledAndFilled() {
        assertEquals(View.GONE, Host.launch()!!.mViewContainer.bottomAdView.visibility)
        // Reset reloads the config from backend.json, so the ad placements must be added after it
        // and before launch.
        Host.reset()
        BackendStub.config.add("ads", JsonParser.parseString("""["main_banner","server_list_interstitial","result_interstitial"]"""))
        fill()
        val main = Host.launch()!!
        assertEquals(View.VISIBLE, main.mViewContainer.bottomAdView.visibility)
        // Each of these two results leads to one ad show, counted through shown.
        main.handleActivityResult(101, Activity.RESULT_CANCELED, null)
        assertTrue(Host.await { shown.size == 1 })
        main.handleActivityResult(666, 666, null)
        assertTrue(Host.await { shown.size == 2 })
        assertEquals(1, AppPreferences.getInstance().getInt("result_back_num", 0))
    }

    @Test
    fun unpaidPurchaseNetworkFailureAndCancel() {
        val main = Host.launch()!!
        // No paid order for vip_month, so Store.purchase gives null and the app reports the
        // product as not available.
        main.purchaseSku(false, "vip_month")
        assertTrue(Host.await { Host.message() == main.getString(R.string.purchase_fail_not_available) })
        BackendStub.stop()
        main.purchaseSku(true, "vip_year")
        assertTrue(Host.await { Host.message() == main.getString(R.string.network_exception_tip) })
        val last = Host.dialog()
        // A user cancel adds no dialog: the latest dialog stays the same instance.
        main.onPurchaseFailed(BillingError.USER_CANCELED, 1, "cancelled")
        assertTrue(Host.dialog() === last)
    }

    @Test
    fun paidOrderBindsOnceThenAnswersOrderBound() {
        val main = Host.launch()!!
        // Store.purchase removes the order it returns, so each put serves one purchase; it is put
        // again before the second purchase.
        Store.paidOrders["vip_month"] = "order-1"
        main.purchaseSku(false, "vip_month")
        assertTrue(Host.await { Host.message() == main.getString(R.string.purchase_bind_success_no_account) })
        Host.launched.last().pause().resume()
        assertTrue(Host.await { main.mViewContainer.ivFlag.visibility == View.VISIBLE && main.mViewContainer.flPromote.visibility == View.GONE })
        Store.paidOrders["vip_month"] = "order-1"
        main.purchaseSku(false, "vip_month")
        // The backend remembers order-1 as bound and answers order_bound, which the app shows as
        // purchase_bind_fail_no_account.
        assertTrue(Host.await { Host.message() == main.getString(R.string.purchase_bind_fail_no_account) })
        Host.click(R.id.btnPositive)
        assertTrue(Host.await { Host.message() == main.getString(R.string.check_bind_fail_no_account, "") })
        Host.click(R.id.btnPositive)
        // The final positive click opens MenuActivity with the order id in the orderJson extra.
        val menu = shadowOf(main).nextStartedActivity
        assertEquals(MenuActivity::class.java.name to "order-1", menu.component?.className to menu.getStringExtra("orderJson"))
    }
}
