package alravio.free.vpn.proxy.main

import android.app.Dialog

import alravio.free.vpn.proxy.main.presenter.MainPresenter

class KeepConnectingAction(private val mainActivity: MainActivity) : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        // Dismissed first, so it closes even if the cast or callback throws.
        dialog.dismiss()
        (mainActivity.mPresenter as MainPresenter).onDialogChoice(false)
    }
}
