/*
 * Runs connection attempts against the backend and passes the VPN service's results on to one
 * listener. Each new connector takes over the previous connector's connectInfo and becomes the
 * shared current one. This lets the service reach the latest connector through the companion.
 * attempt records the server and its city as connectInfo before posting, so connectInfo is set
 * whatever the post returns.
 */
package manager

import android.os.Bundle
import bean.VpnCity
import bean.VpnServer
import net.Api
import net.ApiResult
import prefs.AppPreferences
import state.AppState

/** Runs one connection attempt against the backend and hears the VPN service's result. */
class VpnConnector(private val listener: Listener) {
    class ConnectInfo(val server: VpnServer, val city: VpnCity?)

    interface Listener {
        fun onServiceConnected()
        fun onServiceFailed(errorType: String, msg: String)
        fun onServiceStopped(reason: String, requestCode: Int, bundle: Bundle?)
    }

    @Volatile var isCanceled = false
    @Volatile var connectInfo: ConnectInfo? = null

    init {
        // Reads the old current before replacing it, so the last connection's info carries over
        // until attempt sets a new one.
        connectInfo = current?.connectInfo
        current = this
    }

    /** Asks the backend to admit the user to the server, which becomes the pending connection. */
    fun attempt(server: VpnServer): ApiResult<Any> {
        // The token is null when no user is loaded. The network solution defaults to 1.
        val body = mapOf(
            "token" to AppState.userInfo?.token,
            "ip" to server.ip,
            "solution" to AppPreferences.getInstance().getInt("network_solution", 1)
        )
        connectInfo = ConnectInfo(server, cityOf(server))
        return Api.post("connect", body, Any::class.java)
    }

    private fun cityOf(server: VpnServer): VpnCity? =
        AppState.serverList.flatMap { it.cities }.firstOrNull { server in it.servers }

    fun onServiceConnected() = listener.onServiceConnected()

    fun onServiceFailed(errorType: String, msg: String) = listener.onServiceFailed(errorType, msg)

    fun onServiceStopped(reason: String, requestCode: Int, bundle: Bundle?) = listener.onServiceStopped(reason, requestCode, bundle)

    companion object {
        @Volatile var current: VpnConnector? = null
    }
}
