/*
 * Declares the callbacks the presenter uses to drive the main screen: connection state, server
 * list, purchases, rewards, login and order binding, dialogs and messages. Results come either as
 * ApiResult wrappers or as error-type strings with codes, so the view decides how each failure is
 * shown.
 */
package contract

import bean.AppMessage
import bean.AppUpdateInfo
import bean.BasicInfo
import bean.IpInfo
import bean.PromotionInfo
import bean.VpnCountry
import billing.BillingError
import manager.VpnConnector
import net.ApiResult

/** What MainPresenter calls back on the main screen. */
interface MainView {
    fun onVpnConnectFail(errorType: String, msg: String)
    /**
     * The IP lookup result comes with the server and city of the connection it describes.
     */
    fun showConnectedIp(info: ApiResult<IpInfo>, connectVPNInfo: VpnConnector.ConnectInfo)
    fun checkVpnPermission()
    /**
     * The requestCode is passed back so the view can tell which request this list answers.
     */
    fun onServerListLoaded(serverList: List<VpnCountry>, requestCode: Int)
    fun onServerListFail(errorType: String)
    fun showBadTokenDialog()
    /**
     * Carries the billing failure kind together with the raw result code and message.
     */
    fun onPurchaseFailed(errorType: BillingError, result: Int, message: String)
    fun showAppUpdateDialog(appUpdateInfo: AppUpdateInfo)
    fun showPromotionDialog(promotionInfo: PromotionInfo)
    fun resetConnectButton()
    fun onLoadingStateChanged(isLoading: Boolean)
    fun showBindSuccessDialog(account: String)
    fun onRewardAdResult(loadSuccess: Boolean, errorType: String, errorMessage: String, showSuccess: Boolean)
    fun onRewardStatus(code: Int)
    fun purchaseSku(isYearly: Boolean, sku: String)
    fun onResultLoaded(result: ApiResult<BasicInfo>)
    fun onEmptyEvent(eventId: String, client: Int)
    fun showPurchaseUnavailable(hasCached: Boolean)
    fun onConnectButtonClicked()
    fun refreshPromotionUi()
    /**
     * Also reports whether the smart server was used and whether the connection should be shown
     * silently.
     */
    fun onVpnConnected(connectVPNInfo: VpnConnector.ConnectInfo, isSmartServer: Boolean, isSilent: Boolean)
    fun onVpnConnecting()
    fun showIdleState()
    fun onVpnDisconnected(reason: String, result: Int)
    /**
     * The message may be null.
     */
    fun showMessage(message: AppMessage?)
    fun onResultPageBack()
    /**
     * The fromPurchase and type values let the view tell which flow triggered the binding.
     */
    fun onBindOrderSuccess(fromPurchase: Boolean, type: Int, account: String)
    fun onBindOrderFail(fromPurchase: Boolean, type: Int, errorType: String, account: String)
    fun onVpnCountryUpdated(vpnCountry: VpnCountry)
    fun onLoginFail(errorType: String, loginType: Int)
}
