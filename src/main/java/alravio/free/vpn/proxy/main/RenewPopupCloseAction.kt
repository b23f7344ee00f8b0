/*
 * Records the renew pop-up close event and ignores its Unit argument.
 */
package alravio.free.vpn.proxy.main

import stats.Analytics

object RenewPopupCloseAction : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        Analytics.logEvent("renew_pop_up_close")
    }
}
