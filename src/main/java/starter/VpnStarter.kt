package starter

import alravio.free.vpn.proxy.ITop
import alravio.free.vpn.proxy.base.vpn.AlraVioService
import android.content.Intent
import manager.VpnConnector

/** Starts the VPN service for the pending connection once the user consented. */
class VpnStarter private constructor() {
    fun startVpn() {
        val info = VpnConnector.current?.connectInfo ?: return
        val context = ITop.context
        context.startService(Intent(context, AlraVioService::class.java).putExtra("server", info.server))
    }

    companion object {
        val instance = VpnStarter()
    }
}
