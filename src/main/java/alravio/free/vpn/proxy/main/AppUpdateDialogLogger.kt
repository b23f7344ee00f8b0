/*
 * Writes each app update dialog choice number to the debug log.
 */
package alravio.free.vpn.proxy.main

import log.Logger

object AppUpdateDialogLogger : Function1<Int, Unit> {
    override fun invoke(choice: Int) {
        Logger.debug("showAppUpdateDialog--->it-->$choice")
    }
}
