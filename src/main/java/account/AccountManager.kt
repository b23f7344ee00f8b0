/*
 * Signs the device in with the backend and keeps the result. A successful login or refresh
 * replaces the shared user in AppState, and vipStatus and isTokenExpired read that user.
 * Preferences hold the device id, the stored email and the order. Callers get the one instance
 * through getInstance.
 */
package account

import bean.ServerTime
import bean.UserInfo
import net.Api
import net.ApiResult
import prefs.AppPreferences
import state.AppState

/** The signed-in user: signs in against the backend and keeps the account's email and token. */
class AccountManager private constructor() {
    private val prefs = AppPreferences.getInstance()

    /**
     * 0 when nobody is signed in.
     */
    val vipStatus: Int get() = AppState.userInfo?.vipStatus ?: 0

    var orderJson: String?
        get() = prefs.getString("order_json")
        set(value) = prefs.putString("order_json", value)

    fun isTokenExpired(): Boolean {
        val user = AppState.userInfo ?: return false
        // An expiry of 0 or below never expires. For example, an expiry of 1000 at server time
        // 1500 is expired, and at 900 it is not.
        return user.tokenExpireAt in 1..ServerTime.now()
    }

    /** Signs in with email and password, else with the stored account, else anonymously. */
    fun login(email: String? = null, password: String? = null, anonymous: Boolean = false): ApiResult<UserInfo> {
        // The account falls back to the stored email unless anonymous. With no account, the body
        // also sends a null password, so an anonymous sign-in carries only the device id.
        val account = if (anonymous) null else email ?: prefs.getString("email")
        val secret = password ?: prefs.getString("password")
        val body = mapOf("device" to deviceId(), "email" to account, "password" to account?.let { secret })
        return Api.post("login", body, UserInfo::class.java).also {
            if (it.success) {
                AppState.userInfo = it.data
                // Only explicit credentials are saved; a login from stored values leaves them
                // unchanged.
                if (email != null) {
                    prefs.putString("email", email)
                    prefs.putString("password", password)
                } else if (anonymous) {
                    // With the stored email cleared, loginType returns 0 and later default logins
                    // go anonymous.
                    prefs.putString("email", null)
                }
            }
        }
    }

    fun loginType(): Int = if (prefs.getString("email") != null) 1 else 0

    /** Reloads the signed-in user's account (VIP status) with its token. */
    fun refresh(): ApiResult<UserInfo> =
        Api.post("account", mapOf("token" to AppState.userInfo?.token), UserInfo::class.java).also {
            if (it.success) AppState.userInfo = it.data
        }

    private fun deviceId(): String = prefs.getString("device_id") ?: java.util.UUID.randomUUID().toString().also { prefs.putString("device_id", it) }

    companion object {
        private val manager by lazy { AccountManager() }

        fun getInstance(): AccountManager = manager
    }
}
