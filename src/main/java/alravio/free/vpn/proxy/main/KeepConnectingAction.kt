package alravio.free.vpn.proxy.main

import android.app.Dialog

class KeepConnectingAction(private val mainActivity: MainActivity) : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        // Dismissed first, so it closes even if the callback throws.
        dialog.dismiss()
        mainActivity.mPresenter.onDialogChoice(false)
    }
}
