/*
 * Drives the main screen. Each action launches a coroutine through the activity, does backend,
 * config or account work on the IO dispatcher, and reports through the activity's MainView
 * callbacks. Connection attempts go through VpnConnector, and the VPN service answers through the
 * Listener overrides. While cancelRequested is set, connection results wait in pending until
 * onDialogChoice replays or drops them. activity must be assigned before any other call.
 */
package alravio.free.vpn.proxy.main.presenter

import account.AccountManager
import ads.AdLoader
import ads.AdConfig
import ads.AdPlacements
import alravio.free.vpn.proxy.base.vpn.AlraVioService
import alravio.free.vpn.proxy.main.MainActivity
import android.app.Activity
import android.os.Bundle
import bean.IpInfo
import bean.ServerList
import bean.ServerTime
import bean.VpnServer
import billing.BillingError
import contract.MainView
import item.ServerVpnItem
import item.VpnItem
import json.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import manager.VpnConnector
import net.Api
import prefs.AppPreferences
import state.AppConfig
import state.AppState
import stats.Analytics
import stub.Store
import java.util.concurrent.atomic.AtomicBoolean

/** The main screen's logic: network work off the main thread, each result called back on the view. */
class MainPresenter : VpnConnector.Listener {
    lateinit var activity: MainActivity
    private val view: MainView get() = activity
    private val account = AccountManager.getInstance()
    private val prefs = AppPreferences.getInstance()
    val vpnConnector = VpnConnector(this)
    /**
     * True from a successful attempt until the service reports connected or failed.
     */
    @Volatile var isConnecting = false
    /**
     * While true, deliver holds results in pending; onDialogChoice clears it.
     */
    val cancelRequested = AtomicBoolean(false)
    /**
     * One-shot: the next service stop reconnects instead of reporting a disconnect.
     */
    var reconnectAfterDisconnect = false
    /**
     * True when the current attempt let the presenter pick the server.
     */
    private var isSmart = false
    // A result that arrived while the cancel dialog was open; onDialogChoice runs or drops it.
    private var pending: (() -> Unit)? = null

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Only the last held result survives; a later one overwrites an earlier one.
     */
    private fun deliver(block: () -> Unit) = if (cancelRequested.get()) pending = block else block()

    fun initData() {
        activity.launch { io { AppConfig.get().refresh(false) } }
    }

    fun login(refreshToken: Boolean = false, anonymous: Boolean = false) {
        // With the user dropped first, token-based calls send a null token until a login succeeds.
        if (refreshToken) AppState.userInfo = null
        // Read before the coroutine, so the failure callback reports the type the attempt started
        // with.
        val loginType = if (anonymous) 0 else account.loginType()
        activity.launch {
            val result = io {
                // The config is refreshed before signing in, and its own failure is not checked.
                AppConfig.get().refresh(false)
                account.login(anonymous = anonymous)
            }
            if (!result.success) return@launch view.onLoginFail(result.errorType, loginType)
            view.refreshPromotionUi()
            loadServerList()
        }
    }

    fun loadServerList() {
        activity.launch {
            val result = io { Api.post("servers", mapOf("token" to AppState.userInfo?.token), ServerList::class.java) }
            when {
                result.success -> {
                    // The list is kept in AppState, where connectTo, countryOf and the server
                    // picker read it.
                    AppState.serverList = result.data!!.countries
                    view.onServerListLoaded(AppState.serverList, 0)
                }
                result.errorType == "token_error" -> view.showBadTokenDialog()
                else -> view.onServerListFail(result.errorType)
            }
        }
    }

    /** The server of the connection the user left on, kept until a manual disconnect. */
    suspend fun getLastServer(): VpnServer? = io {
        prefs.getString("last_server")?.let { JsonUtils.gson.fromJson(it, VpnServer::class.java) }
    }

    fun connect() = connectTo(AppState.selectedServer)

    fun connectSmart(fromList: Boolean) {
        AppState.selectedServer = null
        connectTo(null)
    }

    /** Reconnects to a server; one the service already runs is shown connected without a new attempt. */
    fun connectServer(server: VpnServer) {
        val info = vpnConnector.connectInfo
        if (AlraVioService.isRunning() && info != null && info.server == server) {
            // The final true tells the view the connection already existed, unlike the false sent
            // from onServiceConnected.
            view.onVpnConnected(info, isSmart, true)
            countryOf(info.server)?.let(view::onVpnCountryUpdated)
        } else {
            connectTo(server)
        }
    }

    /** One attempt: a null server lets the presenter choose the least loaded one. */
    fun connectTo(server: VpnServer?) {
        // A null server keeps the previous selection here; connectSmart clears it itself.
        if (server != null) AppState.selectedServer = server
        isSmart = server == null
        // Resets a cancel left over from an earlier attempt.
        vpnConnector.isCanceled = false
        view.onVpnConnecting()
        activity.launch {
            // Smart pick: servers with a load of 100 or more are skipped and the lowest load wins.
            // For example, loads of 80, 35 and 100 pick the 35 server, and ties go to the first in
            // list order.
            val target = server ?: AppState.serverList.flatMap { c -> c.cities.flatMap { it.servers } }
                .filter { it.load < 100 }.minByOrNull { it.load }
                ?: return@launch deliver { view.onVpnConnectFail("server_load_error", "no free server") }
            val result = io { vpnConnector.attempt(target) }
            deliver {
                if (!result.success) {
                    view.onVpnConnectFail(result.errorType, result.message)
                } else {
                    isConnecting = true
                    // The view checks VPN permission next, and the service's answer comes back
                    // through the Listener overrides.
                    view.checkVpnPermission()
                }
            }
        }
    }

    override fun onServiceConnected() {
        isConnecting = false
        // Without connect info, nothing is reported to the view.
        val info = vpnConnector.connectInfo ?: return
        deliver {
            view.onVpnConnected(info, isSmart, false)
            countryOf(info.server)?.let(view::onVpnCountryUpdated)
        }
    }

    override fun onServiceFailed(errorType: String, msg: String) {
        isConnecting = false
        deliver { view.onVpnConnectFail(errorType, msg) }
    }

    override fun onServiceStopped(reason: String, requestCode: Int, bundle: Bundle?) {
        if (reconnectAfterDisconnect) {
            reconnectAfterDisconnect = false
            @Suppress("DEPRECATION")
            val item = bundle?.getParcelable<VpnItem>("vpnItem")
            connectTo((item as? ServerVpnItem)?.server)
        } else {
            view.onVpnDisconnected(reason, requestCode)
        }
    }

    /**
     * Null when the server is not in the loaded list.
     */
    private fun countryOf(server: VpnServer) = AppState.serverList.firstOrNull { c -> c.cities.any { server in it.servers } }

    /** The cancel dialog's answer: true stops the attempt, false lets it finish. */
    fun onDialogChoice(stop: Boolean) {
        // Cleared first, so later results are shown directly again.
        cancelRequested.set(false)
        val result = pending
        pending = null
        if (!stop) {
            result?.invoke()
            return
        }
        // Stopping discards the held result and sends the service a stop with the reason
        // custom_disconnect.
        cancelConnecting()
        activity.sendVpnDisable("custom_disconnect", 0, null)
        view.resetConnectButton()
    }

    fun cancelConnecting() {
        vpnConnector.isCanceled = true
        isConnecting = false
        pending = null
        Analytics.logEvent("connect_cancel")
    }

    fun disconnectVpn() {
        // Forgets the last server, so getLastServer returns null afterwards.
        prefs.putString("last_server", null)
        if (AlraVioService.isRunning()) {
            activity.sendVpnDisable("manual", 0, null)
        } else {
            // With no service running there is no stop broadcast to answer, so the view is told
            // directly.
            activity.launch { view.onVpnDisconnected("custom_disconnect", 0) }
        }
    }

    fun checkConnectedIp() {
        val info = vpnConnector.connectInfo ?: return
        activity.launch {
            // The view gets the result whether or not the request succeeded.
            view.showConnectedIp(io { Api.post("ip_info", emptyMap(), IpInfo::class.java) }, info)
        }
    }

    fun onConnectSucceeded() {
        // Counts successful connections and saves their start time and server for later sessions.
        prefs.putInt("category_connect_count", prefs.getInt("category_connect_count", 0) + 1)
        prefs.putLong("connect_start_time", ServerTime.now())
        vpnConnector.connectInfo?.let { prefs.putString("last_server", JsonUtils.toJson(it.server)) }
    }

    fun reportConnectFail() = Analytics.logEvent("connect_fail")

    fun reportConnectResult(code: Int) = Analytics.logEvent("connect_result_$code")

    fun reportSmartConnect() = Analytics.logEvent(if (AppState.selectedServer == null) "connect_smart" else "connect_server")

    /**
     * Whole minutes, rounded down: 150000 gives connect_duration_2m.
     */
    fun reportConnectDuration(duration: Long) = Analytics.logEvent("connect_duration_${duration / 60000}m")

    /**
     * No signed-in user counts as not VIP, so the ad can show.
     */
    fun shouldShowResultAd(): Boolean =
        AppState.userInfo?.isVip() != true && AdConfig.getInstance().isEnabled(AdPlacements.RESULT_INTERSTITIAL)

    fun preloadAds(activity: Activity) {
        if (AppState.userInfo?.isVip() == true) return
        // The launch uses the presenter's activity, while the activity passed in goes to the ad
        // network.
        this.activity.launch {
            AdLoader.instance.load(AdPlacements.SERVER_LIST_INTERSTITIAL, AdPlacements.SERVER_LIST_INTERSTITIAL_BACKUP, activity)
        }
    }

    /** The free VIP reward: the backend must be reachable, then a reward ad must fill and be shown; the backend then grants the hours. */
    fun loadRewardAd(activity: Activity) {
        this.activity.launch {
            // The account refresh serves as a reachability check. Only network_exception stops
            // here; other errors go on to the ad.
            val reachable = io { account.refresh() }
            if (reachable.errorType == "network_exception") return@launch view.onRewardAdResult(false, "net_error", reachable.message, false)
            val ad = AdLoader.instance.loadReward(activity)
                ?: return@launch view.onRewardAdResult(false, "no_fill", "", false)
            ad.show(activity)
            // The view's last argument says whether the backend granted the reward.
            val earned = io { Api.post("reward", mapOf("token" to AppState.userInfo?.token), Map::class.java) }
            view.onRewardAdResult(true, earned.errorType, earned.message, earned.success)
        }
    }

    fun onChangeServerDialogShown(activity: Activity) = Analytics.logEvent("change_server_dialog_show")

    fun onServerListClosed(activity: Activity) = Analytics.logEvent("server_list_close")

    fun refreshAccount(showLoading: Boolean) {
        activity.launch {
            val result = io { account.refresh() }
            // The loading state is cleared whatever the result, and errors other than token_error
            // are not reported.
            view.onLoadingStateChanged(false)
            if (result.errorType == "token_error") view.showBadTokenDialog() else if (result.success) view.refreshPromotionUi()
        }
    }

    fun refreshVipInfo() = refreshAccount(true)

    fun refreshOnResume() {
        if (AppState.userInfo != null) refreshAccount(false)
    }

    /** The config's in-app message (unless closed), promotion and update offer. */
    fun checkPromotions(activity: Activity) {
        this.activity.launch {
            // Nothing is shown unless the config refresh succeeds.
            if (!io { AppConfig.get().refresh(false) }.success) return@launch
            val config = AppConfig.get().config
            // A closed message is passed on as null.
            view.showMessage(config.message?.takeUnless { it.isClosed() })
            config.promotion?.let(view::showPromotionDialog)
            config.update?.let(view::showAppUpdateDialog)
        }
    }

    /** Buys a product in the store; a paid order is then bound to the account. */
    fun purchase(isYearly: Boolean, activity: Activity, sku: String) {
        this.activity.launch {
            val reachable = io { account.refresh() }
            // Same reachability check as loadRewardAd.
            if (reachable.errorType == "network_exception") return@launch view.onPurchaseFailed(BillingError.NET_ERROR, 0, reachable.message)
            val order = Store.purchase(sku) ?: return@launch view.showPurchaseUnavailable(false)
            // The order is stored before binding, so it stays in preferences if bind_order fails.
            account.orderJson = order
            bindOrder(account.loginType(), order, true)
        }
    }

    fun bindOrder(type: Int, orderJson: String, fromPurchase: Boolean = false) {
        activity.launch {
            val result = io { Api.post("bind_order", mapOf("token" to AppState.userInfo?.token, "order" to orderJson), Map::class.java) }
            // An empty email is reported when no user is signed in.
            val email = AppState.userInfo?.email ?: ""
            if (result.success) view.onBindOrderSuccess(fromPurchase, type, email) else view.onBindOrderFail(fromPurchase, type, result.errorType, email)
        }
    }
}
