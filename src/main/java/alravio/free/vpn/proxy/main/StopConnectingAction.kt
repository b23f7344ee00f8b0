/*
 * Stop button of the cancel-connecting dialog; it asks the presenter to abort the attempt.
 */
package alravio.free.vpn.proxy.main

import android.app.Dialog

/**
 * Dismisses, then reports true.
 */
class StopConnectingAction(private val mainActivity: MainActivity) : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
        mainActivity.mPresenter.onDialogChoice(true)
    }
}
