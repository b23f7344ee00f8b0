/*
 * Stateless callback that only dismisses the dialog passed to it.
 */
package alravio.free.vpn.proxy.main

import android.app.Dialog

object DismissDialogEleven : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
    }
}
