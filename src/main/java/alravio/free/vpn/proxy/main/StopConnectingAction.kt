package alravio.free.vpn.proxy.main

import android.app.Dialog

import alravio.free.vpn.proxy.main.presenter.MainPresenter

/**
 * Dismisses, then reports true; the cast throws unless presenter is a MainPresenter.
 */
class StopConnectingAction(private val mainActivity: MainActivity) : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
        (mainActivity.mPresenter as MainPresenter).onDialogChoice(true)
    }
}
