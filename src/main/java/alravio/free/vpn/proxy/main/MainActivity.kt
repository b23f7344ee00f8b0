/*
 * Runs the main VPN screen as the view half of an MVP pair. Taps on the connect control, category
 * list, promotion button and message bar go to MainPresenter. The presenter answers through
 * MainView callbacks such as onVpnConnected, onVpnConnectFail, onVpnDisconnected and onLoginFail,
 * which update the screen and open dialogs. Connection progress lives in connectControl.state, and
 * the click handlers, checkTokenExpired and onCategorySelected all read it before acting. Stopping
 * the tunnel goes out as a broadcast from sendVpnDisable, and child screens report back through
 * the request codes handled in handleActivityResult, with process-wide state kept in AppState,
 * AppPreferences and AppConfig.
 */
package alravio.free.vpn.proxy.main

import account.AccountManager
import adapter.CategoryAdapter
import adapter.ServerAdapter
import action.UiRunnable
import ads.AdConfig
import ads.AdLoader
import ads.AdPlacements
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.Spanned
import android.view.View
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bean.AppMessage
import bean.AppUpdateInfo
import bean.BasicInfo
import bean.HolidayPromotion
import bean.IpInfo
import bean.PromotionInfo
import bean.ServerTime
import bean.VpnCountry
import bean.VpnServer
import billing.BillingError
import category.CategoryComparator
import category.CategoryItem
import com.darkmagic.android.framework.ContextProvider
import com.darkmagic.android.framework.services.DarkmagicCoreService
import com.itop.vpn.R
import connect.AlwaysOnCancelListener
import connect.AlwaysOnSettingsListener
import connect.BannerLayoutListener
import connect.ConnectClickListener
import connect.ConnectControl
import connect.ConnectFailFeedbackListener
import connect.ConnectFailPromoteListener
import connect.LocalErrorRetryListener
import connect.LocationClickListener
import connect.NetworkRetryListener
import connect.RegionRestrictionCancelListener
import connect.RegionRestrictionOkListener
import connect.RippleUpdateListener
import connect.ServerConnectRetryListener
import connect.ServerLoadRetryListener
import connect.UnknownErrorRetryListener
import connect.VpnTokenRetryListener
import contract.MainView
import datetime.DateUtils
import diag.Diagnostics
import dialogs.CancelConnectDialog
import dialogs.ChangeServerDialog
import dialogs.CommonDialog
import dialogs.DisconnectDialog
import dialogs.DisconnectRewardDialog
import dialogs.LoadingDialog
import dialogs.PromotionDialog
import dialogs.RatingDialog
import item.ServerVpnItem
import item.SmartVpnItem
import item.VpnItem
import alravio.free.vpn.proxy.BaseVBMVPActivity
import alravio.free.vpn.proxy.ITop
import alravio.free.vpn.proxy.base.vpn.AlraVioService
import alravio.free.vpn.proxy.battery.BatteryOptimizationActivity
import alravio.free.vpn.proxy.databinding.ActivityMainBinding
import alravio.free.vpn.proxy.luckydraw.LuckyDrawActivity
import alravio.free.vpn.proxy.main.presenter.MainPresenter
import alravio.free.vpn.proxy.menu.MenuActivity
import alravio.free.vpn.proxy.purchase.EarlyPaymentDiscountActivity
import alravio.free.vpn.proxy.purchase.HolidayPromotionActivity
import alravio.free.vpn.proxy.purchase.PromotePurchaseActivity
import alravio.free.vpn.proxy.purchase.PurchaseActivity
import alravio.free.vpn.proxy.welcome.WelcomeActivity
import json.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import log.FileLogger
import log.Logs
import manager.GuideManager
import manager.VpnConnector
import nav.ActivityStarter
import net.ApiResult
import prefs.AppPreferences
import reminder.ExpireReminder
import remote.RemoteConfig
import service.StatusService
import signin.SignInFragment
import starter.VpnStarter
import state.AppConfig
import state.AppState
import stats.Analytics
import stats.AppHelper
import task.UiAction
import task.UiTask
import update.AppUpdater
import util.SessionHolder
import util.TextDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Besides the presenter callbacks, this activity listens to ServerAdapter and CategoryAdapter.
 * loadingDialog, connectControl and categoryAdapter are lateinit and are assigned only in
 * onCreate, so callbacks that touch them depend on onCreate having run to its end.
 */
class MainActivity :
    BaseVBMVPActivity<ActivityMainBinding, MainPresenter>(),
    MainView,
    ServerAdapter.Listener,
    CategoryAdapter.Listener {

    /**
     * Static helpers take the activity as an explicit argument, so listener classes that hold only
     * a MainActivity reference can call them.
     */
    companion object {
        @JvmField
        val NO_FLAG: Int = 0

        /**
         * State 1 takes the cancel path: it stops the pending connect and also asks for a
         * disconnect. Any other state first shows the disconnecting look. If the service is
         * running, a real disconnect is requested and logged; if not, the control falls straight
         * back to idle, because no disconnect callback would arrive to reset it.
         */
        @JvmStatic fun toggleVpnConnection(activity: MainActivity) {
            if (activity.connectControl.state == 1) {
                activity.mPresenter.cancelConnecting()
                activity.mPresenter.disconnectVpn()
                activity.connectControl.showDisconnecting()
            } else {
                activity.connectControl.showDisconnecting()
                if (AlraVioService.isRunning()) {
                    activity.mPresenter.disconnectVpn()
                    Analytics.logEvent("disconnect_vpn")
                } else {
                    activity.connectControl.showIdle()
                }
            }
        }

        /**
         * Builds the sign-in fragment with signType 0. The isAccountException flag is true when
         * onLoginFail sends the user back to sign in, and false from the bad-token dialog. The
         * activity argument is not read here.
         */
        @JvmStatic fun createLoginFragment(activity: MainActivity, isAccountException: Boolean): SignInFragment {
            val fragment = SignInFragment()
            val args = Bundle()
            args.putInt("signType", 0)
            args.putBoolean("isAccountException", isAccountException)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Shared spinner: most flows show it before a presenter request and dismiss it in the matching
     * result callback, so a new request path needs both ends wired.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Holds the server-list failure dialog so that a repeat failure dismisses the old one before
     * showing a new one.
     */
    private var listErrorDialog: CommonDialog? = null
    /**
     * The latest connect or login error dialog. Each failure replaces it, and showBadTokenDialog,
     * refreshPromotionUi, onLoginFail and onDestroy dismiss it.
     */
    private var errorDialog: CommonDialog? = null
    /**
     * The renewal prompt shown for an expired VIP. Every refreshPromotionUi pass dismisses the
     * previous one, so at most one stays on screen.
     */
    private var renewDialog: CommonDialog? = null
    // 本地启动VPN异常超过3次后提示用户重启手机
    private var localAbnormalRetryCount = 0
    /**
     * Counts failures since the last success: onVpnConnectFail adds one and onVpnConnected resets
     * it to 0.
     */
    private var connectFailCount = 0
    private var fragmentShown = false
    private lateinit var categoryAdapter: CategoryAdapter
    lateinit var sessionHolder: SessionHolder
    /**
     * Makes the lucky-draw visibility check in refreshPromotionUi run only once per activity
     * instance.
     */
    private var hasCheckedStatus = false
    /**
     * Owns the connect button, ripple and progress views and the numeric state that gates
     * connecting, cancelling and category picking.
     */
    lateinit var connectControl: ConnectControl

    // 初始化VPN配置或启动VPN失败回调
    override fun onVpnConnectFail(errorType: String, msg: String) {
        // A connect the user cancelled ends silently here: no dialog, no counter change and no UI
        // reset.
        if (mPresenter.vpnConnector.isCanceled) {
            return
        }
        // Shared cleanup runs before the message is chosen, so every error type leaves the button
        // idle and enabled, the presenter no longer connecting and the category list unmarked.
        loadingDialog.dismiss()
        errorDialog?.dismiss()
        connectControl.showIdle()
        connectFailCount++
        mViewContainer.flConnect.isEnabled = true
        mPresenter.isConnecting = false
        categoryAdapter.resetConnected()
        refreshLocationInfo()
        Logs.console.debug("zx-VPNConnect", "onVPNConnectFail $errorType, $msg")
        FileLogger.instance.log("onVPNConnectFail $errorType, $msg", "vpn")
        mPresenter.reportConnectFail()

        // Each branch builds errorDialog with its own retry listener and passes a code to
        // reportConnectResult: network_exception 1, server_load_error 2, vpn_token_error 3,
        // local_abnormal 5, server_connect_fail and unknown types 6. region_restriction reports no
        // code, and token_error hands off completely.
        when (errorType) {
            "local_abnormal" -> {
                mPresenter.reportConnectResult(5)
                Analytics.logEvent("connect_failed_initialization")
                // The count runs since the last success. Failures 1 to 3 show device_error, and
                // the fourth and later (count 4, 5, …) show the restart-device text, until
                // onVpnConnected sets the count back to 0.
                localAbnormalRetryCount++
                val errorMsg = if (localAbnormalRetryCount > 3) {
                    getString(R.string.device_error_restart_device)
                } else {
                    getString(R.string.device_error)
                }
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, LocalErrorRetryListener(this@MainActivity))
                }
                AppHelper.reportError(this, errorMsg)
            }

            "token_error" -> {
                // The early return skips the shared tail below; showBadTokenDialog builds and
                // shows its own dialog.
                showBadTokenDialog()
                return
            }

            "server_connect_fail" -> {
                mPresenter.reportConnectResult(6)
                // The city is an empty string when connectInfo or its city is null, so the message
                // still formats with a blank name.
                val city = mPresenter.vpnConnector.connectInfo?.city?.name ?: ""
                val errorMsg = getString(R.string.failed_to_connect_to_server, city)
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, ServerConnectRetryListener(this@MainActivity))
                }
                AppHelper.reportError(this, errorMsg)
            }

            "region_restriction" -> {
                val dialog = CommonDialog(this)
                dialog.setMessageRes(R.string.region_restriction)
                dialog.setPositiveButton(R.string.ok, RegionRestrictionOkListener(this))
                dialog.setOnCancelListener(RegionRestrictionCancelListener(this))
                errorDialog = dialog
                val errorMsg = getString(R.string.region_restriction)
                AppHelper.reportError(this, errorMsg)
            }

            "server_load_error" -> {
                mPresenter.reportConnectResult(2)
                val errorMsg = getString(R.string.the_city_service_is_load_full)
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, ServerLoadRetryListener(this@MainActivity))
                }
                AppHelper.reportError(this, errorMsg)
            }

            "vpn_token_error" -> {
                mPresenter.reportConnectResult(3)
                val errorMsg = getString(
                    R.string.failed_to_connect_to_server,
                    mPresenter.vpnConnector.connectInfo?.city?.name ?: ""
                )
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, VpnTokenRetryListener(this@MainActivity))
                }
            }

            "network_exception" -> {
                mPresenter.reportConnectResult(1)
                Analytics.logEvent("connect_failed_net")
                val errorMsg = getString(R.string.network_exception_tip)
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, NetworkRetryListener(this@MainActivity))
                }
                AppHelper.reportError(this, errorMsg)
            }

            else -> {
                mPresenter.reportConnectResult(6)
                // Only unknown failures switch on log upload in Diagnostics.
                Diagnostics.setLogUploadEnabled(true)
                Analytics.logEvent("connect_failed_unknown")
                val format = getString(R.string.unknown_failed_to_connect_to_server)
                // The format's placeholder is filled with an empty string, so the message is the
                // template with nothing inserted.
                val errorMsg = String.format(format, "")
                errorDialog = CommonDialog(this).apply {
                    setMessage(errorMsg)
                    setPositiveButton(R.string.retry, UnknownErrorRetryListener(this@MainActivity))
                }
                AppHelper.reportError(this, errorMsg)
            }
        }

        // token_error has already returned, so in practice only region_restriction reaches the
        // else branch. There the dialog can't be dismissed by back or outside taps, which forces a
        // press on its OK button. Every other type gets promote and feedback actions plus a close
        // icon.
        if (errorType != "token_error" && errorType != "region_restriction") {
            errorDialog?.let {
                it.showFailActions = true
                it.promoteListener = ConnectFailPromoteListener(this)
                it.feedbackListener = ConnectFailFeedbackListener(this)
            }
            errorDialog?.let {
                it.setDialogTitle(getString(R.string.connection_fail))
                it.showCloseIcon = true
                it.show()
            }
        } else {
            errorDialog?.let {
                it.setDialogTitle(getString(R.string.connection_fail))
                it.dismissible = false
                it.show()
            }
        }
    }

    // 连接VPN成功后回调到Activity更新标题IP
    override fun showConnectedIp(
        info: ApiResult<IpInfo>,
        connectVPNInfo: VpnConnector.ConnectInfo
    ) {
        // On a successful lookup, the header shows the IP, region and country it returned.
        // Otherwise it falls back to the fields of the server in connectInfo, so the header always
        // names the tunnel location.
        if (info.success) {
            mViewContainer.tvIp.text = getString(R.string.virtual_ip, info.data?.ip, info.data?.region, info.data?.country)
            // Disabling tvIp stops the LocationClickListener from firing while connected.
            // refreshLocationInfo enables it again only when the location data is missing.
            mViewContainer.tvIp.isEnabled = false
            // setCompoundDrawables draws with the drawable's current bounds, so setBounds to its
            // minimum size is needed or the shield icon has zero size.
            mViewContainer.tvIp.setCompoundDrawables(
                ContextCompat.getDrawable(mViewContainer.tvIp.context, R.mipmap.icon_safe)?.apply {
                    setBounds(
                        0,
                        0,
                        minimumWidth,
                        minimumHeight
                    )
                },
                null,
                null,
                null
            )
        } else {
            val server = connectVPNInfo.server
            mViewContainer.tvIp.text = getString(
                R.string.virtual_ip,
                server.ip,
                server.region,
                server.country
            )
            mViewContainer.tvIp.isEnabled = false
            mViewContainer.tvIp.setCompoundDrawables(
                ContextCompat.getDrawable(mViewContainer.tvIp.context, R.mipmap.icon_safe)?.apply {
                    setBounds(
                        0,
                        0,
                        minimumWidth,
                        minimumHeight
                    )
                },
                null,
                null,
                null
            )
        }
    }

    // 连接VPN时回调到Activity检查VPN权限
    override fun checkVpnPermission() {
        FileLogger.instance.append("onVPNConfigPrepared start checkVPNPermission...", "ui")
        try {
            // VpnService.prepare returns null when consent was already granted. The code then
            // calls onActivityResult itself with request 100 and RESULT_OK, so the same granted
            // branch in handleActivityResult starts the VPN as after the system consent screen.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                onActivityResult(100, RESULT_OK, null)
            } else {
                try {
                    startActivityForResult(intent, 100)
                } catch (e: ActivityNotFoundException) {
                    val error = "checkVPNPermission --->ActivityNotFoundException: $e"
                    FileLogger.instance.append("[W]$error: ", "ui")
                    Logs.console.warn(Logs.console.formatTag(error), "")
                    this.onVpnConnectFail(
                        "local_abnormal",
                        e.message.toString()
                    )
                }
            }
        } catch (e: Exception) {
            val error = "checkVPNPermission --->Exception: $e"
            FileLogger.instance.append("[W]$error: ", "ui")
            Logs.console.warn(Logs.console.formatTag(error), "")
            this.onVpnConnectFail(
                "local_abnormal",
                e.message.toString()
            )
        }
    }

    // 展示区域列表
    override fun onServerListLoaded(serverList: List<VpnCountry>, requestCode: Int) {
        // Ads are preloaded and the banner is set up before the reconnect decision, on every list
        // load.
        mPresenter.preloadAds(this)
        if (AdConfig.getInstance().isEnabled(AdPlacements.MAIN_BANNER)) {
            mViewContainer.bottomAdView.visibility = View.VISIBLE
            val bannerView = mViewContainer.adBannerView
            // The banner setup goes to a global layout listener, which Android calls after the
            // view tree lays out, so the view has its size by then.
            bannerView.viewTreeObserver.addOnGlobalLayoutListener(BannerLayoutListener(bannerView, this))
        } else {
            mViewContainer.adBannerView.removeAllViews()
            mViewContainer.bottomAdView.visibility = View.GONE
        }
        loadingDialog.dismiss()
        // Inside the coroutine, a stored last server is reconnected. Without one, a
        // custom_disconnect disable carrying the caller's requestCode goes out (only if the
        // service runs), and the header and button return to the not-connected look.
        launch {
            val lastServer = mPresenter.getLastServer()
            if (lastServer != null) {
                mPresenter.connectServer(lastServer)
            } else {
                sendVpnDisable("custom_disconnect", requestCode, null)
                refreshLocationInfo()
                connectControl.showIdle()
            }
        }
        loadingDialog.dismiss()
    }

    // 区域列表加载失败
    override fun onServerListFail(errorType: String) {
        // The log tag and loading teardown run first, and any earlier list-failure dialog is
        // dismissed so dialogs don't stack.
        FileLogger.instance.log("onGetVPNListFail errorType:$errorType", "vpn-main")
        loadingDialog.dismiss()
        listErrorDialog?.dismiss()
        // Region restriction can't be retried: OK finishes the activity, and the dialog ignores
        // back and outside taps.
        if (errorType == "region_restriction") {
            val dialog = CommonDialog(this).apply {
                setDialogTitle(getString(R.string.failed))
                setMessage(getString(R.string.region_restriction))
                dismissible = false
                setPositiveButton(R.string.ok) {
                    it.dismiss()
                    finish()
                }
            }
            errorDialog = dialog
            dialog.show()
            return
        }
        val dialog = CommonDialog(this).apply {
            setDialogTitle(getString(R.string.failed))
            dismissible = false
            // network_exception gets the network text; every other error type shares the generic
            // list-load failure text.
            val errorMessage = when (errorType) {
                "network_exception" -> getString(R.string.network_exception_tip)
                else -> getString(R.string.err_get_vpn_list)
            }
            setMessage(errorMessage)
        }
        // Retry shows the spinner and reloads the list. A repeat failure comes back here and
        // dismisses this dialog through listErrorDialog.
        dialog.setPositiveButton(R.string.retry) {
            it.dismiss()
            loadingDialog.show()
            mPresenter.loadServerList()
        }
        // Cancelling finishes the activity instead of leaving the screen without a server list.
        dialog.setOnCancelListener { finish() }
        listErrorDialog = dialog
        if (!dialog.isShowing) {
            listErrorDialog?.show()
        }
    }

    // 弹出账号异常对话框
    override fun showBadTokenDialog() {
        // Error dialogs are cleared and the control set to idle before asking the user to sign in
        // again.
        errorDialog?.dismiss()
        listErrorDialog?.dismiss()
        showIdleState()
        refreshLocationInfo()
        val dialog = CommonDialog(this).apply {
            setDialogTitleRes(R.string.fail)
            setMessageRes(R.string.bad_token)
            // Sign-in opens the login fragment over the whole screen with isAccountException
            // false.
            setPositiveButton(R.string.sign_in) {
                it.dismiss()
                showFragment(createLoginFragment(this@MainActivity, false))
            }
            // Both the close button and cancel retry the login with refreshToken = true under the
            // spinner, so leaving without signing in still attempts recovery.
            setCloseButton(true) {
                loadingDialog.show()
                mPresenter.login(refreshToken = true)
            }
            setOnCancelListener {
                it.dismiss()
                loadingDialog.show()
                mPresenter.login(refreshToken = true)
            }
        }
        errorDialog = dialog
        dialog.show()
    }

    // 支付失败
    override fun onPurchaseFailed(
        errorType: BillingError,
        result: Int,
        message: String
    ) {
        loadingDialog.dismiss()
        // A result of 1 only hides the spinner. For other results, NET_ERROR gets the network text
        // and every other BillingError the generic purchase failure text.
        if (result == 1) return

        val errorTip = if (errorType == BillingError.NET_ERROR) {
            getString(R.string.network_exception_tip)
        } else {
            getString(R.string.purchase_fail_other)
        }
        val dialog = CommonDialog(this).apply {
            setDialogTitleRes(R.string.fail)
            setMessage(errorTip)
            setPositiveButton(R.string.ok) { it.dismiss() }
        }
        dialog.show()
    }

    // 通知更新到Activity
    override fun showAppUpdateDialog(appUpdateInfo: AppUpdateInfo) {
        Logs.console.print("showAppUpdateDialog--->appUpdateInfo-->$appUpdateInfo")
        // The AppUpdater singleton shows the dialog; onDestroy releases it.
        AppUpdater.getInstance().show(
            this,
            appUpdateInfo,
            true,
            AppUpdateDialogLogger
        )
    }

    // 弹出导流对话框
    override fun showPromotionDialog(promotionInfo: PromotionInfo) {
        val title: String = TextDecoder.decode(promotionInfo.title)
        val content: String = TextDecoder.decode(promotionInfo.content)
        val button: String = TextDecoder.decode(promotionInfo.button)
        // All three decoded texts must be non-empty, or nothing is shown.
        if (title.isEmpty() || button.isEmpty() || content.isEmpty()) return
        // With ignoreInstalled false and a package name set, the dialog appears only when that
        // package counts as not installed. Otherwise the install check is skipped and the dialog
        // always shows.
        if (!promotionInfo.ignoreInstalled && promotionInfo.packageName.isNotEmpty()) {
            val thirdMarket = promotionInfo.packageName
            var installed = true
            try {
                // Below API 30, getPackageInfo throws NameNotFoundException for a missing package,
                // which the catch turns into not installed. On 30 and later, getInstallSourceInfo
                // also throws for a missing package, and a package with an empty installer name
                // counts as not installed too.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    packageManager.getPackageInfo(thirdMarket, PackageManager.GET_ACTIVITIES)
                } else {
                    val installSourceInfo = packageManager.getInstallSourceInfo(thirdMarket)
                    if (installSourceInfo.installingPackageName.isNullOrEmpty()) {
                        installed = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                installed = false
            }
            if (installed) return
        }
        PromotionDialog(this, title, button, content, promotionInfo).show()
    }

    // 重置连接按钮
    override fun resetConnectButton() {
        connectControl.showIdle()
        mViewContainer.flConnect.isEnabled = true
    }

    // 加载状态变化
    override fun onLoadingStateChanged(isLoading: Boolean) {
        // The isLoading value does not change the outcome: VIP users lose the lucky-draw entry,
        // and the spinner is dismissed either way.
        if (AppState.userInfo?.isVip() == true) {
            mViewContainer.rlMove.visibility = View.GONE
        }
        loadingDialog.dismiss()
    }

    // 绑定成功
    override fun showBindSuccessDialog(account: String) {
        CommonDialog(this).apply {
            setDialogTitleRes(R.string.app_name)
            iconRes = R.drawable.ic_icon_atention_ok
            setMessage(getString(R.string.check_bind_success))
            setPositiveButton(R.string.ok) { it.dismiss() }
        }.show()
    }

    // 奖励广告结果
    override fun onRewardAdResult(
        loadSuccess: Boolean,
        errorType: String,
        errorMessage: String,
        showSuccess: Boolean
    ) {
        loadingDialog.dismiss()
        // There are four outcomes. Loaded and shown gives the success dialog, whose OK refreshes
        // VIP info. Loaded but not shown offers another ad. net_error offers a retry. Anything
        // else says no ad is available and ends.
        if (loadSuccess) {
            if (showSuccess) {
                Analytics.logEvent("free_vip_ad_watch_succ_popup_show")
                CommonDialog(this).apply {
                    iconRes = R.drawable.ic_icon_atention_ok
                    // The reward amount comes from AppConfig as a number of hours converted to
                    // text.
                    setMessage(getString(R.string.get_free_vip_success, AppConfig.get().freeVipHours().toString()))
                    dismissible = false
                    setPositiveButton(R.string.ok) {
                        loadingDialog.show()
                        mPresenter.refreshVipInfo()
                        it.dismiss()
                    }
                }.show()
                // Stores the reward time in epoch milliseconds under last_reward_vip_time.
                AppPreferences.getInstance().putLong("last_reward_vip_time", System.currentTimeMillis())
            } else {
                CommonDialog(this).apply {
                    setMessage(getString(R.string.reward_failed))
                    dismissible = false
                    showCloseIcon = true
                    setPositiveButton(R.string.watch_next) {
                        loadingDialog.show()
                        mPresenter.loadRewardAd(this@MainActivity)
                        it.dismiss()
                    }
                }.show()
            }
        } else if (errorType == "net_error") {
            CommonDialog(this).apply {
                setMessage(getString(R.string.network_exception_tip))
                dismissible = false
                showCloseIcon = true
                setPositiveButton(R.string.retry) {
                    loadingDialog.show()
                    mPresenter.loadRewardAd(this@MainActivity)
                    it.dismiss()
                }
            }.show()
        } else {
            CommonDialog(this).apply {
                setMessage(getString(R.string.reward_no_ad))
                dismissible = false
                showCloseIcon = true
                setPositiveButton(R.string.try_later) { it.dismiss() }
            }.show()
        }
    }

    override fun onRewardStatus(code: Int) {
    }

    // 购买Sku
    override fun purchaseSku(isYearly: Boolean, sku: String) {
        // The activity is passed as the billing host for the purchase flow.
        mPresenter.purchase(
            isYearly,
            this,
            sku
        )
    }

    override fun onResultLoaded(result: ApiResult<BasicInfo>) {
    }

    override fun onEmptyEvent(eventId: String, client: Int) {
    }

    // 切换区域
    override fun onVpnItemSelected(vpnItem: VpnItem) {
        // In state 0 the item connects at once: a SmartVpnItem passes null to connectTo, and
        // anything else must be a ServerVpnItem, or the cast throws. In every other state the user
        // is asked first through ChangeServerDialog.
        if (connectControl.state == 0) {
            connectControl.showConnecting()
            if (vpnItem is SmartVpnItem) {
                mPresenter.connectTo(null)
            } else {
                mPresenter.connectTo((vpnItem as ServerVpnItem).server)
            }
        } else {
            Analytics.logEvent("vpn_connect_change_server_popup")
            val dialog = ChangeServerDialog(
                this,
                AdLoader.instance.getLoadedAd(AdPlacements.CHANGE_SERVER_NATIVE)
            )
            dialog.cancelListener = { it.dismiss() }
            // Changing sets reconnectAfterDisconnect, then sends a manual disable with requestCode
            // 1 and the chosen item under "vpnItem" in the bundle. If the service is not running,
            // sendVpnDisable sends nothing.
            dialog.changeListener = {
                it.dismiss()
                mPresenter.reconnectAfterDisconnect = true
                val args = Bundle()
                args.putParcelable("vpnItem", vpnItem)
                sendVpnDisable("manual", 1, args)
                connectControl.showDisconnecting()
                Analytics.logEvent("change_server_pop_click_change")
            }
            // The presenter is told the dialog is shown before it actually appears.
            mPresenter.onChangeServerDialogShown(this)
            dialog.show()
        }
    }

    // skuDetail 加载失败
    override fun showPurchaseUnavailable(hasCached: Boolean) {
        // With cached SKU details, nothing happens; otherwise the spinner is hidden and a
        // not-available dialog is shown.
        if (hasCached) return
        loadingDialog.dismiss()
        CommonDialog(this).apply {
            setDialogTitleRes(R.string.failed)
            setMessageRes(R.string.purchase_fail_not_available)
            setPositiveButton(R.string.ok) { it.dismiss() }
        }.show()
    }

    // 断开VPN确认对话框
    override fun onConnectButtonClicked() {
        val guideManager = GuideManager.getInstance()
        // The reward variant is used only when GuideManager allows both the reward ad and the
        // reward feature. Both variants route the disconnect through toggleVpnConnection.
        if (guideManager.canShowRewardAd() && guideManager.isRewardEnabled()) {
            Analytics.logEvent("free_vip_ad_show")
            val dialog = DisconnectRewardDialog(this, true)
            dialog.disconnectListener = {
                it.dismiss()
                toggleVpnConnection(this)
                Analytics.logEvent("disconnect_pop_click_disconnect")
            }
            dialog.setRewardListener {
                loadingDialog.show()
                mPresenter.loadRewardAd(this)
                Analytics.logEvent("free_vip_ad_click_get")
                it.dismiss()
            }
            dialog.show()
        } else {
            val dialog = DisconnectDialog(this, null)
            dialog.cancelListener = { it.dismiss() }
            dialog.disconnectListener = {
                it.dismiss()
                toggleVpnConnection(this)
                Analytics.logEvent("disconnect_pop_click_disconnect")
            }
            dialog.show()
        }
    }

    // 展示导流按钮
    @SuppressLint("SetTextI18n")
    override fun refreshPromotionUi() {
        // The holiday promotion is read once and passed to applyPromotionText, and any open error
        // dialog is dismissed first.
        val promotion = AppConfig.get().holidayPromotion()
        errorDialog?.dismiss()

        // vipStatus 0 and 1 show the promotion button. Status 2 shows it too and can add a renewal
        // prompt. Status 3 swaps it for the VIP badge. Any other value leaves both views as they
        // are.
        when (AccountManager.getInstance().vipStatus) {
            0, 1 -> {
                // The event is logged only on the hidden-to-visible change, so repeated refreshes
                // don't count twice.
                if (mViewContainer.flPromote.visibility != View.VISIBLE) {
                    Analytics.logEvent("promotion_button_show")
                }
                applyPromotionText(promotion)
                mViewContainer.flPromote.visibility = View.VISIBLE
                mViewContainer.ivFlag.visibility = View.GONE
                renewDialog?.dismiss()
            }

            2 -> {
                if (mViewContainer.flPromote.visibility != View.VISIBLE) {
                    Analytics.logEvent("promotion_button_show")
                }
                applyPromotionText(promotion)
                mViewContainer.flPromote.visibility = View.VISIBLE
                mViewContainer.ivFlag.visibility = View.GONE

                // When the VIP has expired, the expiry notification is cancelled and any earlier
                // renewal dialog is replaced before the new one shows.
                if (GuideManager.getInstance().isVipExpired()) {
                    ExpireReminder.instance.dismissNotification()
                    renewDialog?.dismiss()
                    val dialog = CommonDialog(this).apply {
                        setDialogTitleRes(R.string.expired_title)
                        setMessageRes(R.string.expired_tips)
                        setPositiveButton(R.string.renew) {
                            it.dismiss()
                            Analytics.logEvent("renew_pop_up_click")
                            ActivityStarter.start(this@MainActivity, PurchaseActivity::class.java, "from" to 6)
                        }
                        setCloseButton(true, RenewPopupCloseAction)
                    }
                    renewDialog = dialog
                    dialog.show()
                    Analytics.logEvent("renew_pop_up")
                }
            }

            3 -> {
                mViewContainer.flPromote.visibility = View.GONE
                mViewContainer.ivFlag.visibility = View.VISIBLE
                mViewContainer.ivFlag.setImageResource(R.drawable.ic_icon_vip_menu)
                renewDialog?.dismiss()
            }
        }

        if (!hasCheckedStatus) {
            hasCheckedStatus = true
            // Days since install use integer division: elapsed milliseconds plus 1,000,000 ms,
            // divided by 86,400,000 ms per day. Example: installed 2 days ago gives 172,800,000 +
            // 1,000,000 = 173,800,000, which divides to 2.
            val days = (System.currentTimeMillis() - AppPreferences.getInstance().installTime() + 1000000) / 86400000
            val config = AppConfig.get()
            // A luckyDrawDays value of -1 turns the lucky-draw entry off for everyone.
            if (config.luckyDrawDays() != -1) {
                if (days >= config.luckyDrawDays()) {
                    val userInfo = AppState.userInfo
                    if (userInfo != null && !userInfo.isVip()) {
                        // AppState.basicInfo must be set here, or the !! throws.
                        val basicInfo = AppState.basicInfo!!
                        val countries = basicInfo.luckyDrawCountries
                        // A null or empty country list makes every region eligible; otherwise the
                        // device's country code has to be in the list.
                        val inRegion = if (!countries.isNullOrEmpty()) {
                            basicInfo.luckyDrawCountries.contains(basicInfo.countryCode())
                        } else {
                            true
                        }
                        if (inRegion) {
                            mViewContainer.rlMove.visibility = View.VISIBLE
                            // Returning keeps the entry visible. Every other path through this
                            // block hides it.
                            return
                        }
                    }
                }
                mViewContainer.rlMove.visibility = View.GONE
            } else {
                mViewContainer.rlMove.visibility = View.GONE
            }
        }
    }

    private fun applyPromotionText(promotion: HolidayPromotion) {
        if (promotion.enabled) {
            // Both ends of the window are inclusive. now() is divided by 1000 before the
            // comparison, so startTime and endTime are in that coarser unit. Example: enabled,
            // type 2 and now inside the window gives "80% OFF" with the xmas image. Type 5 inside
            // the window, or any type outside it, gives the one-day trial text.
            if (ServerTime.now() / 1000 >= promotion.startTime && ServerTime.now() / 1000 <= promotion.endTime) {
                when (promotion.type) {
                    1 -> {
                        mViewContainer.tvPromote.text = "80% OFF"
                        mViewContainer.ivPromote.setImageResource(R.mipmap.blackfriday)
                    }
                    2 -> {
                        mViewContainer.tvPromote.text = "80% OFF"
                        mViewContainer.ivPromote.setImageResource(R.mipmap.xmas)
                    }
                    3 -> {
                        mViewContainer.tvPromote.text = "80% OFF"
                        mViewContainer.ivPromote.setImageResource(R.mipmap.newyear)
                    }
                    else -> {
                        mViewContainer.tvPromote.text = getString(R.string.day_free_trial, AppPreferences.formatTrialDays(1))
                        mViewContainer.ivPromote.setImageResource(R.drawable.ic_icon_main_promote)
                    }
                }
            } else {
                mViewContainer.tvPromote.text = getString(R.string.day_free_trial, AppPreferences.formatTrialDays(1))
                mViewContainer.ivPromote.setImageResource(R.drawable.ic_icon_main_promote)
            }
        } else {
            mViewContainer.tvPromote.text = getString(R.string.day_free_trial, AppPreferences.formatTrialDays(1))
            mViewContainer.ivPromote.setImageResource(R.drawable.ic_icon_main_promote)
        }
    }

    // VPN连接回调到Activity时
    override fun onVpnConnected(connectVPNInfo: VpnConnector.ConnectInfo, isSmartServer: Boolean, isSilent: Boolean) {
        // Blocks the calling thread until applyNetworkSolution returns; that function only posts
        // one action with runOnUiThread.
        runBlocking {
            applyNetworkSolution()
        }

        Analytics.logEvent("connect_succ")
        Analytics.logEvent(
            if (isSmartServer) {
                "connect_smart_server"
            } else {
                "connect_country_server"
            }
        )

        // A success clears both failure counters, so the restart-device advice needs four new
        // local failures.
        localAbnormalRetryCount = 0
        connectFailCount = 0

        // State 2 is the connected state that toggleVpnConnection and checkTokenExpired treat as
        // an active tunnel.
        connectControl.state = 2
        connectControl.statusText.setText(R.string.disconnect)
        connectControl.statusText.setTextColor(
            ContextCompat.getColor(
                connectControl.statusText.context,
                R.color.color_00A8FF
            )
        )
        connectControl.powerButton.setImageResource(R.drawable.ic_power_blue_btn)
        // The progress animator is stopped and stripped of listeners before the ring is set to a
        // fixed value, so no leftover update frame overwrites it.
        connectControl.progressAnimator.apply {
            cancel()
            removeAllUpdateListeners()
            removeAllListeners()
        }
        connectControl.progressView.apply {
            setCurrProcess(400f)
            setCircleType(0)
            invalidate()
        }
        connectControl.rippleView.apply {
            startRadius = 65
            endRadius = 45
            visibility = View.VISIBLE
        }

        // The ripple is rebuilt from scratch, and listeners are cleared first so repeated connects
        // don't stack RippleUpdateListeners. It sweeps 0 to 100 linearly every 4000 ms and repeats
        // until cancelled, which onDestroy does.
        if (connectControl.rippleAnimator.isRunning) {
            connectControl.rippleAnimator.cancel()
        }
        connectControl.rippleAnimator.apply {
            removeAllListeners()
            removeAllUpdateListeners()
            setIntValues(0, 100)
            addUpdateListener(RippleUpdateListener(connectControl))
            duration = 4000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            start()
        }

        mViewContainer.flConnect.isEnabled = true

        Logs.console.debug("ipCheckBack", connectVPNInfo.server.ip)
        mPresenter.checkConnectedIp()

        val prefs = AppPreferences.getInstance()
        val lastCategory = prefs.lastCategory()
        val reviewConfig = AppConfig.get().reviewConfig()
        // Both intervals are in milliseconds. The review checks below turn day counts into
        // milliseconds with days × 60 × 60 × 24 × 1000.
        val sinceReview = System.currentTimeMillis() - prefs.lastReviewTime()
        val sinceInstall = System.currentTimeMillis() - prefs.installTime()
        Logs.console.info("reviewType", JsonUtils.toJson(reviewConfig))

        // 5星引导
        if (reviewConfig.type == 3 && !prefs.getBoolean("on_click_gp_but", false) && reviewConfig.enabled && sinceInstall >= reviewConfig.installDays * 60 * 60 * 24 * 1000) {
            Logs.console.info("main", prefs.lastReviewTime().toString())
            if (prefs.lastReviewTime() == 0L) {
                GuideManager.getInstance().showStarGuide(this, mViewContainer.llMainTitle)
            } else if (sinceReview >= reviewConfig.intervalDays * 60 * 60 * 24 * 1000) {
                GuideManager.getInstance().showStarGuide(this, mViewContainer.llMainTitle)
            }
        }

        // Silent connects only mark the category list. Normal connects also report result 0,
        // notify the presenter and open ResultActivity with request 666, which returns to
        // handleActivityResult.
        if (!isSilent) {
            if (isSmartServer) {
                Analytics.logEvent("click_connect_allservers_connect_succ")
                // Smart-server connects are marked under category 1, the "all" category built in
                // onCreate. Country servers go under the last category saved in preferences.
                categoryAdapter.setConnected(1, connectVPNInfo)
            } else {
                categoryAdapter.setConnected(lastCategory, connectVPNInfo)
            }

            mPresenter.reportConnectResult(0)
            mPresenter.onConnectSucceeded()

            val intent = Intent(this, ResultActivity::class.java).apply {
                putExtra("type", 1)
                putExtra("region", connectVPNInfo.server.region)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            startActivityForResult(intent, 666)
        } else if (isSmartServer) {
            categoryAdapter.setConnected(1, connectVPNInfo)
        } else {
            categoryAdapter.setConnected(lastCategory, connectVPNInfo)
        }
    }

    override fun onVpnConnecting() {
        // Disables the button while connecting. onVpnConnected, resetConnectButton,
        // onVpnConnectFail and a denied permission in handleActivityResult enable it again.
        connectControl.showConnecting()
        mViewContainer.flConnect.isEnabled = false
    }

    // 切换登录界面
    fun showFragment(fragment: Fragment) {
        // Replacing android.R.id.content puts the fragment over the whole activity, and the "main"
        // back-stack entry lets Back pop it off.
        fragmentShown = true
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(android.R.id.content, fragment)
        transaction.addToBackStack("main")
        transaction.commit()
    }

    // 登录过期时断开VPN或重新登录
    fun checkTokenExpired(): Boolean {
        // Returns true whenever the token has expired, so callers abort their own action. In
        // states 1 and 2, the connect is cancelled and a manual disable is sent. The re-login then
        // happens in onVpnDisconnected's manual branch, which checks the token again.
        if (AccountManager.getInstance().isTokenExpired()) {
            val state = connectControl.state
            if (state != 0) {
                if (state == 1 || state == 2) {
                    mPresenter.cancelConnecting()
                    sendVpnDisable("manual", 0, Bundle())
                    connectControl.showDisconnecting()
                    return true
                }
                // A state other than 0 to 3 returns without logging in. States 0 and 3 fall
                // through to clear the selected server and log in again under the spinner.
                if (state != 3) {
                    return true
                }
            }
            AppState.selectedServer = null
            loadingDialog.show()
            mPresenter.login()
            return true
        }
        return false
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 检查VPN权限回调
            100 -> {
                // This branch is also reached directly from checkVpnPermission when consent
                // already exists.
                if (resultCode == RESULT_OK) {
                    VpnStarter.instance.startVpn()
                } else {
                    // On denial, the always-on tips dialog is shown and result 4 is reported.
                    // Connecting state, button and control are reset just as after a connect
                    // failure.
                    val dialog = CommonDialog(this).apply {
                        setDialogTitleRes(R.string.app_name)
                        iconRes = R.drawable.ic_icon_atention_high
                        setMessageRes(R.string.always_on_vpn_tips)
                        setNegativeButton(R.string.cancel, AlwaysOnCancelListener)
                        setPositiveButton(R.string.ok, AlwaysOnSettingsListener(this@MainActivity))
                    }
                    dialog.show()
                    val error =
                        "checkVPNPermission --->handleActivityResult error:$resultCode"
                    FileLogger.instance.append("[W]$error: ", "ui")
                    Logs.console.warn(Logs.console.formatTag(error), "")
                    Analytics.logEvent("connect_failed_apply")
                    mPresenter.reportConnectResult(4)
                    mPresenter.isConnecting = false
                    mViewContainer.flConnect.isEnabled = true
                    connectControl.showIdle()
                }
            }

            // 菜单页返回
            888 -> {
                // The menu closes the main screen only by returning result code 888; any other
                // result is ignored.
                if (resultCode == 888) finish()
            }

            // 抽奖页返回
            110 -> {
                // After the lucky draw, the account is refreshed under the spinner.
                loadingDialog.show()
                mPresenter.refreshAccount(false)
            }

            // 用户点击Server列表改变服务器
            101 -> {
                // The presenter hears that the list closed on every return, even when nothing was
                // picked.
                mPresenter.onServerListClosed(this)
                if (resultCode == 101 && data != null) {
                    val item = data.getParcelableExtra<VpnItem>("vpnItem")
                    val type = data.getIntExtra("type", 1)
                    // The returned category type defaults to 1 and is saved as select_category.
                    AppPreferences.getInstance().putInt("select_category", type)
                    if (item != null) {
                        // Item type 100 takes the smart-connect path; every other item goes
                        // through onVpnItemSelected, including its change-server confirmation.
                        if (item.type == 100) {
                            mPresenter.reportSmartConnect()
                            if (this.connectControl.state == 0) {
                                this.connectControl.showConnecting()
                                this.mPresenter.connectSmart(true)
                            } else {
                                val dialog = CommonDialog(this).apply {
                                    iconRes = R.drawable.ic_icon_atention_info
                                    setDialogTitleRes(R.string.app_name)
                                    setMessage(this@MainActivity.getString(R.string.reselect_vpn))
                                    setNegativeButton(R.string.cancel) { it.dismiss() }
                                    setPositiveButton(R.string.change) {
                                        it.dismiss()
                                        this@MainActivity.mPresenter.reconnectAfterDisconnect = true
                                        val args = Bundle()
                                        // A null vpnItem goes in the bundle for the smart choice,
                                        // unlike onVpnItemSelected, which passes the concrete
                                        // item.
                                        args.putParcelable("vpnItem", null)
                                        sendVpnDisable("manual", 1, args)
                                        this@MainActivity.connectControl.showConnecting()
                                    }
                                }
                                dialog.show()
                            }
                        } else {
                            onVpnItemSelected(item)
                        }
                    }
                } else {
                    Logs.console.info("zx-AdLog", "showVpnListBackAd")
                    // Returning without a pick asks AdLoader for a loaded interstitial across the
                    // list placement, its backup and the common placement, and shows it if one
                    // comes back.
                    val ad = AdLoader.instance.getLoadedAd(
                        AdPlacements.SERVER_LIST_INTERSTITIAL,
                        AdPlacements.SERVER_LIST_INTERSTITIAL_BACKUP,
                        AdPlacements.COMMON_INTERSTITIAL
                    )
                    ad?.show(this)
                }
            }

            // 连接结果页返回
            666 -> {
                if (resultCode == 666) {
                    val prefs = AppPreferences.getInstance()
                    // result_back_num counts returns from the result page; shouldShowResultAd is
                    // asked after the increment.
                    prefs.putInt("result_back_num", prefs.getInt("result_back_num", 0) + 1)
                    if (this.mPresenter.shouldShowResultAd()) {
                        // Load and lookup run on the main dispatcher under the spinner. The ad
                        // shows before the spinner is dismissed, which is the reverse of
                        // onResultPageBack.
                        launch(Dispatchers.Main) {
                            loadingDialog.show()
                            AdLoader.instance.load(
                                AdPlacements.RESULT_INTERSTITIAL,
                                AdPlacements.RESULT_INTERSTITIAL_BACKUP,
                                this@MainActivity
                            )
                            val ad = AdLoader.instance.getLoadedAd(
                                AdPlacements.RESULT_INTERSTITIAL,
                                AdPlacements.RESULT_INTERSTITIAL_BACKUP,
                                AdPlacements.COMMON_INTERSTITIAL
                            )
                            ad?.show(this@MainActivity)
                            loadingDialog.dismiss()
                        }
                    }
                }
            }

            999 -> {
                val promotion = AppConfig.get().holidayPromotion()
                // Only a promotion that has ended triggers a forced config refresh. The promotion
                // views are redrawn only if that refresh succeeds.
                if (ServerTime.now() / 1000 > promotion.endTime) {
                    loadingDialog.show()
                    launch {
                        val refreshed = AppConfig.get().refresh(true).success
                        loadingDialog.dismiss()
                        if (refreshed) {
                            this@MainActivity.refreshPromotionUi()
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Exceptions from any branch are printed and swallowed, so a failing result handler
        // doesn't crash the activity.
        super.onActivityResult(requestCode, resultCode, data)
        try {
            handleActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        val fragmentList = supportFragmentManager.fragments
        if (fragmentList.isNotEmpty()) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is read before super.onCreate and before the recreate branch further down
        // clears it.
        recreated = AppState.isRecreate
        super.onCreate(savedInstanceState)
        AppHelper.init(this)
        mPresenter.activity = this
        val prefs = AppPreferences.getInstance()
        prefs.putBoolean("hsa_go_to_main", true)
        // refreshLocationInfo throws NullPointerException when AppState.basicInfo is null. In that
        // case the user goes to the welcome screen with isCheck false and this screen finishes.
        // The early return leaves the lateinit fields unassigned, which onDestroy tolerates.
        try {
            refreshLocationInfo()
        } catch (e: NullPointerException) {
            ActivityStarter.start(this, WelcomeActivity::class.java, "isCheck" to false)
            finish()
            return
        }
        // Notification channels exist only on API 26 and later; this one uses low importance with
        // the name repeated as the description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.createNotificationChannel(
                NotificationChannelCompat.Builder(
                    channelId,
                    NotificationManagerCompat.IMPORTANCE_LOW
                )
                    .setName(channelName)
                    .setDescription(channelName)
                    .build()
            )
        }

        connectControl = ConnectControl(
            mViewContainer, object : ConnectControl.Callback {
                override fun onConnectClick() {
                    // Every control callback first runs checkTokenExpired and stops if it handled
                    // an expired token.
                    if (checkTokenExpired()) return
                    connectControl.showConnecting()
                    // cancelRequested is cleared before connecting, so a cancel from an earlier
                    // attempt doesn't abort this one.
                    mPresenter.cancelRequested.set(false)
                    mPresenter.reportSmartConnect()
                    mPresenter.connect()
                    mViewContainer.flConnect.isEnabled = false
                }

                override fun onDisconnectClick() {
                    if (checkTokenExpired()) return
                    onConnectButtonClicked()
                    // Clearing keepConnectState makes the next onVpnDisconnected reset the control
                    // to idle.
                    AppState.keepConnectState = false
                }

                override fun onCancelClick() {
                    if (checkTokenExpired()) return
                    // Nothing happens while the presenter reports isConnecting. Otherwise
                    // cancelRequested is set and the user chooses between keep and stop.
                    if (mPresenter.isConnecting) return
                    mPresenter.cancelRequested.set(true)
                    val dialog = CancelConnectDialog(this@MainActivity)
                    dialog.keepListener = KeepConnectingAction(this@MainActivity)
                    dialog.stopListener = StopConnectingAction(this@MainActivity)
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                }
            }
        )

        mViewContainer.flIntoMenu.setOnClickListener {
            startActivityForResult(Intent(this, MenuActivity::class.java), 888)
        }
        mViewContainer.tvIp.setOnClickListener(LocationClickListener(this, 0))

        // The spinner is created and shown before initData and login, and their callbacks dismiss
        // it.
        loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        mPresenter.initData()
        mPresenter.login()

        mViewContainer.flPromote.setOnClickListener {
            val promotion = AppConfig.get().holidayPromotion()
            if (promotion.enabled) {
                val timestamp = ServerTime.now() / 1000
                // Inside the promotion window, types 1 to 4 open the holiday page with request
                // 999. Outside it, or for other types, early-discount users get the early payment
                // page and everyone else the promote purchase page.
                if (timestamp >= promotion.startTime && promotion.type in 1..4 && ServerTime.now() / 1000 <= promotion.endTime) {
                    startActivityForResult(
                        Intent(this, HolidayPromotionActivity::class.java),
                        999
                    )
                    return@setOnClickListener
                }
            }
            if (AppState.userInfo?.isEarlyDiscount() == true) {
                ActivityStarter.start(this, EarlyPaymentDiscountActivity::class.java)
            } else {
                ActivityStarter.start(this, PromotePurchaseActivity::class.java)
            }
        }
        val promoteView = mViewContainer.ivPromote
        // Rotates around the view's centre up to 20 degrees. CycleInterpolator(6f) follows a sine,
        // so the icon swings between -20 and 20 degrees six times in each 3000 ms run, forever.
        val rotateAnimation = RotateAnimation(
            0f,
            20f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnimation.interpolator = CycleInterpolator(6f)
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = 3000
        promoteView.animation = rotateAnimation

        categoryAdapter = CategoryAdapter(this)
        // The category whose type equals the stored category_connect_count value gets recommend 1;
        // all others get 0.
        val recommendCount = categoryConnectCount()
        val categories: MutableList<CategoryItem> = ArrayList()
        val basicInfo = AppState.basicInfo!!
        // WhatsApp and social are exclusive: countries in whatsAppCountries get type 5, the rest
        // type 4. Types 2, 3 and 1 are always added, so the list always has four items.
        if (basicInfo.whatsAppCountries.contains(basicInfo.countryCode())) {
            categories.add(
                CategoryItem(
                    5,
                    false,
                    ITop.context.resources.getString(R.string.for_what_app),
                    recommend = if (5 == recommendCount) 1 else 0
                )
            )
        }
        categories.add(
            CategoryItem(
                2,
                false,
                ITop.context.resources.getString(R.string.for_streaming),
                recommend = if (2 == recommendCount) 1 else 0
            )
        )
        if (!basicInfo.whatsAppCountries.contains(basicInfo.countryCode())) {
            categories.add(
                CategoryItem(
                    4,
                    false,
                    ITop.context.resources.getString(R.string.for_social),
                    recommend = if (4 == recommendCount) 1 else 0
                )
            )
        }
        categories.add(
            CategoryItem(
                3,
                false,
                ITop.context.resources.getString(R.string.for_gaming),
                recommend = if (3 == recommendCount) 1 else 0
            )
        )
        categories.add(
            CategoryItem(
                1,
                false,
                ITop.context.resources.getString(R.string.category_all),
                recommend = if (1 == recommendCount) 1 else 0
            )
        )
        // The shared static list is cleared before refilling, so a recreate doesn't duplicate
        // categories; the order comes from CategoryComparator.
        val categoryList = CategoryItem.categories
        categoryList.clear()
        categoryList.addAll(categories.sortedWith(CategoryComparator()))
        categoryAdapter.updateItems(categoryList, null)
        categoryAdapter.listener = this@MainActivity
        mViewContainer.rvCategory.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        mViewContainer.rvCategory.adapter = categoryAdapter

        // The from extra opens a follow-up screen: 1 opens the menu with orderJson "0", 2 the
        // purchase page, and any other value or a missing extra opens nothing.
        val from = intent?.extras?.getInt("from") ?: 0
        when (from) {
            1 -> ActivityStarter.start(this, MenuActivity::class.java, "orderJson" to "0")
            2 -> ActivityStarter.start(this, PurchaseActivity::class.java)
        }

        mViewContainer.flConnect.setOnClickListener(ConnectClickListener(this, 0))

        // The label is wrapped in <u> and parsed as HTML to underline it.
        val spanned: Spanned = HtmlCompat.fromHtml(
            "<u>" + getString(R.string.ip_check) + "</u>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        mViewContainer.tvSkip.text = spanned
        mViewContainer.tvSkip.setOnClickListener {
            // The query carries status 5 for VIP and 1 otherwise, con 1 when the service runs, the
            // version name (or "unknown" if the lookup fails) and the device language. A missing
            // browser is swallowed.
            val status = if (AppState.userInfo?.isVip() == true) 5 else 1
            val ipCheckUrl = AppConfig.get().ipCheckUrl()
            val version = runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName
            }.getOrDefault("unknown")
            val language = currentLanguage()
            val connected = if (AlraVioService.isRunning()) 1 else 0
            val url = "$ipCheckUrl?name=itop&ver=$version&lan=$language" +
                "&to=Androidipche&ref=Androidmip&status=$status" +
                "&insur=moban&c=moban&con=$connected"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        mViewContainer.imGiftClose.setOnClickListener {
            mViewContainer.rlMove.visibility = View.GONE
        }
        mViewContainer.rlMove.setOnClickListener {
            // first_click_draw changes only on the first click of a calendar day, compared as
            // yyyy-MM-dd strings, so later clicks that day keep the earlier timestamp.
            val today = DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")
            val lastDay = DateUtils.format(
                AppPreferences.getInstance().getLong("first_click_draw", 0L),
                "yyyy-MM-dd"
            )
            if (today != lastDay) {
                AppPreferences.getInstance().putLong("first_click_draw", System.currentTimeMillis())
            }
            startActivityForResult(
                Intent(this, LuckyDrawActivity::class.java),
                110
            )
        }

        Logs.console.debug("isRecreate", AppState.isRecreate.toString())
        // A locale recreate clears the flag and skips promotions and the battery guide. A normal
        // start checks promotions only after the first launch (launchCount above 1).
        if (AppState.isRecreate) {
            AppState.isRecreate = false
            applyRtlIfArabic()
        } else {
            if (prefs.launchCount() > 1L) {
                mPresenter.checkPromotions(this)
            }
            FileLogger.instance.append(
                "Battery optimization test=====" + AppHelper.isBatteryOptimizationIgnored(this),
                "battery"
            )
            val time = prefs.batteryOptimizationTime()
            val timestamp = System.currentTimeMillis()
            val beforeTimeStr = DateUtils.format(prefs.batteryOptimizationTime(), "yyyy-MM-dd")
            val nowTimeStr = DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")
            // The battery guide opens at most once per calendar day, and only when it is not
            // disabled in Diagnostics and the app is not already exempt from battery optimization.
            // Showing it stores the current time.
            if (timestamp > time && beforeTimeStr != nowTimeStr) {
                if (!Diagnostics.isBatteryGuideDisabled() && !AppHelper.isBatteryOptimizationIgnored(this)) {
                    prefs.putLong("battery_optimization", System.currentTimeMillis())
                    startActivity(
                        Intent(
                            this,
                            BatteryOptimizationActivity::class.java
                        )
                    )
                }
            }
        }
        // The arrow flip runs on every create, so on the recreate path it runs twice.
        applyRtlIfArabic()
    }

    private fun applyRtlIfArabic() {
        if (currentLanguage() == "ar") {
            // rotationY 180 mirrors the arrow horizontally for Arabic.
            mViewContainer.ivArrow.rotationY = 180f
        }
    }

    // 当前系统首选语言
    @Suppress("DEPRECATION")
    private fun currentLanguage(): String {
        // Reads the configuration of ITop.context's resources. On API 24 and later all locales are
        // collected; before that only the single locale. The first one's language code, such as
        // "ar", is returned.
        val configuration = ITop.context.resources.configuration
        val locales = ArrayList<Locale>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val size = configuration.locales.size()
            for (i in 0 until size) {
                locales.add(configuration.locales[i])
            }
        } else {
            locales.add(configuration.locale)
        }
        return locales[0].language
    }

    // 通知VPN服务断开
    fun sendVpnDisable(reason: String, requestCode: Int, bundle: Bundle?) {
        // Sends nothing when the service is not running, so callers update the connect control
        // themselves. The reason, request code and bundle travel as extras of the disable
        // broadcast.
        if (AlraVioService.isRunning()) {
            val context = ContextProvider.get()
            val intent = Intent("com.darkmagic.android.message.event.ACTION_VPN_DISABLE")
            intent.putExtra("requestCode", requestCode)
            intent.putExtra("bundle", bundle)
            intent.putExtra("reason", reason)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Despite the key name, onCreate compares the value against category types to pick the
     * recommended one.
     */
    private fun categoryConnectCount(): Int = AppPreferences.getInstance().getInt("category_connect_count", 0)

    override fun onDestroy() {
        super.onDestroy()
        listErrorDialog?.dismiss()
        errorDialog?.dismiss()

        // These lateinit fields may be unassigned when onCreate returned early, so the
        // uninitialized-access exception is caught and ignored.
        try {
            loadingDialog.dismiss()

            connectControl.apply {
                rippleAnimator.apply {
                    cancel()
                    removeAllListeners()
                    removeAllUpdateListeners()
                }
                progressAnimator.apply {
                    cancel()
                    removeAllUpdateListeners()
                    removeAllListeners()
                }
            }

            GuideManager.getInstance().release()
        } catch (e: UninitializedPropertyAccessException) {
        }

        AppUpdater.getInstance().release()
        // Clears the global alive flag after dialogs and animators are torn down.
        ITop.isMainAlive = false
    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the status service, refreshes presenter data, reapplies the network
        // solution and re-checks the token.
        DarkmagicCoreService.start(StatusService::class.java)
        mPresenter.refreshOnResume()
        launch {
            applyNetworkSolution()
        }

        checkTokenExpired()
        val prefs = AppPreferences.getInstance()
        val elapsed = System.currentTimeMillis() - prefs.splitTunnelingTime()
        // Fires once, after a day: with splitTunnelingTime set 25 hours ago, elapsed 90,000,000 >
        // 86,400,000, so the app list is emptied, connection_mode set to 1, and a flag stored so
        // the subscribe prompt never repeats. A time of 0 means never set and skips it.
        if (elapsed > 86400000L && prefs.splitTunnelingTime() != 0L && !prefs.getBoolean("split_tunneling_dialog_show_hide", false)) {
            Analytics.logEvent("split_tunnel_sub_pop")
            prefs.putBoolean("split_tunneling_dialog_show_hide", true)
            prefs.saveSplitTunnelApps(LinkedHashSet())
            prefs.putInt("connection_mode", 1)

            val dialog = CommonDialog(this).apply {
                setDialogTitleRes(R.string.split_tunneling_tips)
                setMessageRes(R.string.split_tunneling_vip_desc)
                iconRes = R.drawable.ic_icon_split_error
                setNegativeButton(R.string.cancel) { it.dismiss() }
                setPositiveButton(R.string.subscribe) {
                    Analytics.logEvent("split_tunnel_sub_pop_click_sub")
                    ActivityStarter.start(this@MainActivity, PromotePurchaseActivity::class.java, "from" to 1)
                    it.dismiss()
                }
            }
            dialog.show()
        }

        if (AppState.userInfo?.isVip() == true) {
            mViewContainer.rlMove.visibility = View.GONE
            mViewContainer.adBannerView.visibility = View.GONE
        }

        // The tip shows only when enabled, not yet completed and the app is not exempt from
        // battery optimization. The return keeps it visible; every other path hides it.
        if (prefs.isBatteryTipEnabled()) {
            if (!prefs.isBatteryTipDone()) {
                val powerManager = getSystemService(PowerManager::class.java)
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    mViewContainer.llBatteryTip.visibility = View.VISIBLE
                    return
                }
            }
            mViewContainer.llBatteryTip.visibility = View.GONE
        } else {
            mViewContainer.llBatteryTip.visibility = View.GONE
        }
    }

    override fun onLocaleChanged(newLocale: Locale) {
        // Both flags are set before recreate: onCreate uses isRecreate to skip start-up prompts,
        // and onVpnDisconnected uses keepConnectState to skip one idle reset.
        AppState.isRecreate = true
        AppState.keepConnectState = true
        this.recreate()
    }

    fun refreshLocationInfo() {
        // Requires AppState.basicInfo; onCreate relies on the NullPointerException from !! to
        // detect missing data.
        val basicInfo = AppState.basicInfo!!
        mViewContainer.tvIp.visibility = View.VISIBLE
        // With country or city missing, tvIp is enabled and gets an info icon on the right. With
        // both present it is disabled and shows only the address icon.
        if (basicInfo.country.isEmpty() || basicInfo.city.isEmpty()) {
            Analytics.logEvent("app_location_failed")
            mViewContainer.tvIp.isEnabled = true
            mViewContainer.tvIp.setCompoundDrawables(
                ContextCompat.getDrawable(mViewContainer.tvIp.context, R.drawable.ic_icon_address)?.apply {
                    setBounds(
                        0,
                        0,
                        minimumWidth,
                        minimumHeight
                    )
                },
                null,
                ContextCompat.getDrawable(mViewContainer.tvIp.context, R.drawable.ic_icon_address_info)?.apply {
                    setBounds(
                        0,
                        0,
                        minimumWidth,
                        minimumHeight
                    )
                },
                null
            )
        } else {
            mViewContainer.tvIp.isEnabled = false
            mViewContainer.tvIp.setCompoundDrawables(
                ContextCompat.getDrawable(mViewContainer.tvIp.context, R.drawable.ic_icon_address)?.apply {
                    setBounds(
                        0,
                        0,
                        minimumWidth,
                        minimumHeight
                    )
                },
                null,
                null,
                null
            )
        }
        // Empty city or country is shown as the unknown string in the my_ip text.
        val unknown = getString(R.string.unknown)
        val city = if (basicInfo.city.isEmpty()) unknown else basicInfo.city
        val country = if (basicInfo.country.isEmpty()) unknown else basicInfo.country
        mViewContainer.tvIp.text = ITop.context.resources.getString(
            R.string.my_ip,
            basicInfo.ip,
            country,
            city
        )
    }

    override fun onCategorySelected(categoryItem: CategoryItem) {
        if (checkTokenExpired()) return
        // Picking a category is ignored in states 1 and 3; in the other states the server list
        // opens with request 101.
        if (connectControl.state != 1 && connectControl.state != 3) {
            val intent = Intent(this, ChooseServerActivity::class.java)
            intent.putExtra("type", categoryItem.type)
            var currentVpn: VpnServer? = null
            // The current server is passed only while the service runs; otherwise null goes in the
            // extra.
            if (AlraVioService.isRunning()) {
                currentVpn = mPresenter.vpnConnector.connectInfo?.server
            }
            intent.putExtra("selectVpnServer", currentVpn)
            startActivityForResult(intent, 101)
            overridePendingTransition(R.anim.from_right, R.anim.no_slide)
        }
    }

    // 按远程配置的网络方案执行对应任务
    suspend fun applyNetworkSolution() {
        // The remote key defaults to "A", and any value other than A, B or C posts nothing.
        when (RemoteConfig.instance.getString("Network_Solution_Type", "A")) {
            "A" -> this.runOnUiThread(UiTask(this, 1))
            "B" -> this.runOnUiThread(UiAction(this, 8))
            "C" -> this.runOnUiThread(UiRunnable(this, 3))
        }
    }

    override fun showIdleState() {
        connectControl.showIdle()
    }

    override fun onVpnDisconnected(reason: String, result: Int) {
        loadingDialog.dismiss()
        refreshLocationInfo()
        // A pending keepConnectState skips the idle reset once and clears itself.
        if (!AppState.keepConnectState) {
            connectControl.showIdle()
        } else {
            AppState.keepConnectState = false
        }
        categoryAdapter.resetConnected()
        // system and custom_disconnect only reset to idle. Only manual disconnects go on to
        // re-login or the result page.
        if (reason == "system") {
            connectControl.showIdle()
            return
        }
        if (reason == "custom_disconnect") {
            connectControl.showIdle()
            return
        }
        if (reason == "manual") {
            if (AccountManager.getInstance().isTokenExpired()) {
                AppState.selectedServer = null
                loadingDialog.show()
                mPresenter.login()
            } else if (result != 2 && result != 3) {
                val now = ServerTime.now()
                val prefs = AppPreferences.getInstance()
                val duration = now - prefs.connectStartTime()
                // The connected duration is formatted as a UTC time of day: 3,725,000 ms becomes
                // 01:02:05.
                val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date(duration))
                mPresenter.reportConnectDuration(now - prefs.connectStartTime())
                val intent =
                    Intent(
                        this,
                        ResultActivity::class.java
                    ).apply {
                        putExtra("type", 2)
                        putExtra("time", time)
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                startActivityForResult(intent, 666)
                val connectedTime = ServerTime.now() - prefs.connectStartTime()
                val reviewConfig = AppConfig.get().reviewConfig()
                val diffSinceFirstOpen = System.currentTimeMillis() - prefs.installTime()
                val scoreTime = System.currentTimeMillis() - prefs.getLong("unfinished_grading_time", 0L)
                val guideManager = GuideManager.getInstance()
                // Type 1 shows RatingDialog when GuideManager allows it. Type 2 needs more than
                // minutes of connection, installDays since install and no finished scoring. It
                // then shows the first time, or after intervalDays since unfinished_grading_time.
                if (guideManager.shouldShowRating() && reviewConfig.type == 1 && reviewConfig.enabled) {
                    RatingDialog(this, 1).show()
                } else if (reviewConfig.enabled && reviewConfig.type == 2 && connectedTime > reviewConfig.minutes * 1000 * 60 && diffSinceFirstOpen >= reviewConfig.installDays * 60 * 60 * 24 * 1000 && !prefs.getBoolean("finish_scoring", false)) {
                    if (!prefs.getBoolean("first_time_rating", false)) {
                        guideManager.showRatingDialog(this)
                    } else if (scoreTime >= reviewConfig.intervalDays * 60 * 60 * 24 * 1000) {
                        guideManager.showRatingDialog(this)
                    }
                }
            }
        }
    }

    override fun showMessage(message: AppMessage?) {
        Logs.console.print("Message---------> " + (if (message == null) null else JsonUtils.toJson(message)))
        // A null message makes the bar INVISIBLE, so it keeps its layout space.
        if (message == null) {
            mViewContainer.llMessage.visibility = View.INVISIBLE
        } else {
            Analytics.logEvent("in_app_txt_show")
            mViewContainer.llMessage.visibility = View.VISIBLE
            if (message.eventName.isNotEmpty()) {
                Analytics.logEvent(message.eventName)
            }
            // Action 0 sets no click listener, so any listener from an earlier message stays
            // attached.
            if (message.action != 0) {
                mViewContainer.llMessage.setOnClickListener(alravio.free.vpn.proxy.main.MessageClickListener(message, this))
            }
            if (message.closable == 1) {
                mViewContainer.ivMessageClose.visibility = View.VISIBLE
                mViewContainer.ivMessageClose.setOnClickListener(InAppTextCloseListener(message, this))
            } else {
                mViewContainer.ivMessageClose.visibility = View.GONE
            }
            // The colon sits before the title in right-to-left layouts and after it otherwise.
            if (message.title.isEmpty()) {
                mViewContainer.tvMessageTitle.text = ""
            } else if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                mViewContainer.tvMessageTitle.text = ": " + message.title
            } else {
                mViewContainer.tvMessageTitle.text = message.title + " :"
            }
            mViewContainer.tvMessageContent.text = message.content
        }
    }

    override fun onResultPageBack() {
        // Same counter and ad path as request 666 in handleActivityResult, except the spinner is
        // dismissed before the ad is shown.
        val prefs = AppPreferences.getInstance()
        prefs.putInt("result_back_num", prefs.getInt("result_back_num", 0) + 1)
        if (mPresenter.shouldShowResultAd()) {
            launch(Dispatchers.Main) {
                loadingDialog.show()
                AdLoader.instance.load(
                    AdPlacements.RESULT_INTERSTITIAL,
                    AdPlacements.RESULT_INTERSTITIAL_BACKUP,
                    this@MainActivity
                )
                val ad = AdLoader.instance.getLoadedAd(
                    AdPlacements.RESULT_INTERSTITIAL,
                    AdPlacements.RESULT_INTERSTITIAL_BACKUP,
                    AdPlacements.COMMON_INTERSTITIAL
                )
                loadingDialog.dismiss()
                ad?.show(this@MainActivity)
            }
        }
    }

    override fun onBindOrderSuccess(fromPurchase: Boolean, type: Int, account: String) {
        loadingDialog.dismiss()
        // After a purchase, type 1 names the bound account and other types use the no-account
        // text. Outside a purchase, type 1 gets a plain confirmation and other types an offer to
        // sign in through the menu with the stored order.
        if (fromPurchase) {
            val tip = if (type == 1) {
                getString(R.string.purchase_bind_success, account)
            } else {
                getString(R.string.purchase_bind_success_no_account)
            }
            CommonDialog(this).apply {
                setDialogTitleRes(R.string.purchase_bind_success_title)
                iconRes = R.drawable.ic_icon_atention_ok
                setMessage(tip)
                setPositiveButton(R.string.ok) { it.dismiss() }
            }.show()
        } else if (type == 1) {
            CommonDialog(this).apply {
                setDialogTitleRes(R.string.app_name)
                setMessage(getString(R.string.check_bind_success))
                setPositiveButton(R.string.ok) { it.dismiss() }
            }.show()
        } else {
            val dialog = CommonDialog(this).apply {
                setDialogTitleRes(R.string.app_name)
                iconRes = R.drawable.ic_icon_atention_ok
                setMessage(getString(R.string.check_bind_success_no_account))
                setPositiveButton(R.string.sign_in) {
                    it.dismiss()
                    val intent =
                        Intent(this@MainActivity, MenuActivity::class.java).apply {
                            putExtra("orderJson", AccountManager.getInstance().orderJson)
                        }
                    startActivity(intent)
                }
                setNegativeButton(R.string.cancel) { it.dismiss() }
            }
            dialog.show()
        }
    }

    override fun onBindOrderFail(fromPurchase: Boolean, type: Int, errorType: String, account: String) {
        loadingDialog.dismiss()
        // Analytics separate already-bound orders (order_bound or email_bound_order) from other
        // failures, and account (type 1) from anonymous. Purchase failures always offer a retry
        // that re-binds the stored order, or an empty string when none is stored.
        if (fromPurchase) {
            if (type == 1) {
                if (errorType == "order_bound" || errorType == "email_bound_order") {
                    Analytics.logEvent("account_free_buy_failed")
                } else {
                    Analytics.logEvent("account_free_bind_failed")
                }
            } else if (errorType == "order_bound" || errorType == "email_bound_order") {
                Analytics.logEvent("anonymous_order_binded_failed")
            } else {
                Analytics.logEvent("anonymous_order_unbind_failed")
            }
            val tip = if (type == 1) {
                getString(R.string.purchase_bind_fail)
            } else {
                getString(R.string.purchase_bind_fail_no_account)
            }
            CommonDialog(this).apply {
                setDialogTitleRes(R.string.fail)
                setMessage(tip)
                setPositiveButton(R.string.retry) {
                    it.dismiss()
                    loadingDialog.show()
                    mPresenter.bindOrder(
                        type,
                        AccountManager.getInstance().orderJson ?: ""
                    )
                }
                showCloseIcon = true
            }.show()
        } else if (type == 1) {
            if (errorType == "order_bound" || errorType == "email_bound_order") {
                Analytics.logEvent("account_free_buy_failed")
                CommonDialog(this).apply {
                    setDialogTitleRes(R.string.app_name)
                    setMessage(getString(R.string.check_bind_fail_has_bind, account))
                    setPositiveButton(R.string.ok) {
                        it.dismiss()
                        val intent =
                            Intent(this@MainActivity, MenuActivity::class.java).apply {
                                putExtra("orderJson", "0")
                            }
                        startActivity(intent)
                    }
                    setNegativeButton(R.string.cancel) { it.dismiss() }
                }.show()
            } else {
                Analytics.logEvent("account_free_bind_failed")
                CommonDialog(this).apply {
                    setDialogTitleRes(R.string.app_name)
                    setMessage(getString(R.string.check_bind_fail_other))
                    setPositiveButton(R.string.retry) {
                        it.dismiss()
                        loadingDialog.show()
                        mPresenter.bindOrder(
                            type,
                            AccountManager.getInstance().orderJson ?: ""
                        )
                    }
                    showCloseIcon = true
                }.show()
            }
        } else if (errorType == "order_bound") {
            Analytics.logEvent("anonymous_order_binded_failed")
            val dialog = CommonDialog(this).apply {
                setDialogTitleRes(R.string.app_name)
                setMessage(getString(R.string.check_bind_fail_no_account, account))
                setPositiveButton(R.string.sign_in) {
                    it.dismiss()
                    val intent =
                        Intent(this@MainActivity, MenuActivity::class.java).apply {
                            putExtra("orderJson", AccountManager.getInstance().orderJson)
                        }
                    startActivity(intent)
                }
                setNegativeButton(R.string.cancel) { it.dismiss() }
                dismissible = false
            }
            dialog.show()
        }
    }

    override fun onVpnCountryUpdated(vpnCountry: VpnCountry) {
        categoryAdapter.updateCountry(vpnCountry, mPresenter.vpnConnector.connectInfo?.city)
    }

    override fun onLoginFail(errorType: String, loginType: Int) {
        FileLogger.instance.log("onLoginFail errorType:$errorType,loginType:$loginType", "vpn-main")
        // Any login failure first asks the service to stop and resets the control, then replaces
        // errorDialog with a dialog that can't be dismissed.
        sendVpnDisable("custom_disconnect", 0, Bundle())
        connectControl.showIdle()
        loadingDialog.dismiss()
        errorDialog?.dismiss()
        errorDialog = null
        val dialog = CommonDialog(this)
        dialog.setDialogTitleRes(R.string.fail)
        dialog.dismissible = false
        when (errorType) {
            "mk_vip_max_connect" -> {
                Analytics.logEvent("account_auto_login_failed_other")
                dialog.setMessageRes(R.string.mk_vip_max_count)
                // Account problems reopen sign-in with isAccountException true.
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            "mk_vip_expired" -> {
                dialog.setMessageRes(R.string.mkvip_expired_tip)
                dialog.setPositiveButton(R.string.ok) {
                    it.dismiss()
                    loadingDialog.show()
                    // An expired membership falls back to an anonymous login.
                    mPresenter.login(anonymous = true)
                }
            }
            "region_restriction" -> {
                dialog.setMessageRes(R.string.region_restriction)
                dialog.setPositiveButton(R.string.ok) {
                    it.dismiss()
                    finish()
                }
            }
            "email_occupied" -> {
                Analytics.logEvent("account_auto_login_failed_other")
                dialog.setMessageRes(R.string.email_registered)
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            "bad_password" -> {
                Analytics.logEvent("account_auto_login_failed_pwd")
                dialog.setMessageRes(R.string.pwd_mistake_again_sign)
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            "account_locked" -> {
                Analytics.logEvent("account_auto_login_failed_block")
                dialog.setMessageRes(R.string.account_error)
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            "max_connect" -> {
                Analytics.logEvent("account_auto_login_failed_other")
                dialog.setMessage(getString(R.string.max_connect))
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            "network_exception" -> {
                dialog.setMessageRes(R.string.network_exception_tip)
                dialog.setPositiveButton(R.string.retry) {
                    it.dismiss()
                    loadingDialog.show()
                    mPresenter.login()
                }
                // Analytics split network failures by loginType: 1 logs the account event, any
                // other value the anonymous one.
                if (loginType == 1) {
                    Analytics.logEvent("account_auto_login_failed_net")
                } else {
                    Analytics.logEvent("anonymous_login_failed_net")
                }
            }
            "bad_email" -> {
                Analytics.logEvent("account_auto_login_failed_other")
                dialog.setMessageRes(R.string.invalid_email_again_sign)
                dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
            }
            else -> {
                // Unknown errors for loginType 1 send the user to sign in again; other login types
                // retry anonymously.
                if (loginType == 1) {
                    Analytics.logEvent("account_auto_login_failed_other")
                    dialog.setMessageRes(R.string.login_unknown_error)
                    dialog.setPositiveButton(R.string.ok) { it.dismiss(); showFragment(createLoginFragment(this, true)) }
                } else {
                    Analytics.logEvent("anonymous_login_failed_other")
                    dialog.setMessageRes(R.string.unknown_error)
                    dialog.setPositiveButton(R.string.retry) {
                        it.dismiss()
                        loadingDialog.show()
                        mPresenter.login(anonymous = true)
                    }
                }
            }
        }
        dialog.show()
        // Stored after showing so the next failure or onDestroy can dismiss it.
        errorDialog = dialog
    }

    /**
     * Hides the in-app message bar on click; the message argument is not read.
     */
    private class MessageClickListener(
        private val message: AppMessage,
        private val activity: MainActivity
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.mViewContainer.llMessage.visibility = View.GONE
        }
    }

    /**
     * Hides the in-app message bar on click, the same way as MessageClickListener.
     */
    private class MessageCloseListener(
        private val message: AppMessage,
        private val activity: MainActivity
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.mViewContainer.llMessage.visibility = View.GONE
        }
    }
}
