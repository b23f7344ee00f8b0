/*
 * Shows at most one update dialog at a time. The dialog is kept in a field, so a new show or a
 * release dismisses the old one. It opens the update link and reports the user's choice through
 * the callback.
 */
package update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import bean.AppUpdateInfo
import com.itop.vpn.R
import dialogs.CommonDialog

/** Offers the backend's newer version of the app. */
class AppUpdater private constructor() {
    private var dialog: CommonDialog? = null

    /** Shows the update dialog when the info is newer than the app; callback gets 1 for update, 0 for later. */
    fun show(activity: Activity, info: AppUpdateInfo, cancelable: Boolean, callback: (Int) -> Unit) {
        @Suppress("DEPRECATION")
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        // If the backend version is equal or older, nothing is shown and the callback is never
        // called.
        if (info.versionCode <= current) return
        dialog?.dismiss()
        dialog = CommonDialog(activity).apply {
            setDialogTitle(activity.getString(R.string.update) + " " + info.versionName)
            setMessage(info.content.ifEmpty { activity.getString(R.string.update_tip) })
            dismissible = cancelable
            setPositiveButton(R.string.update) {
                it.dismiss()
                // Without a backend URL, the store page of this package opens instead.
                val uri = info.url.ifEmpty { "market://details?id=" + activity.packageName }
                // If no app can open the link, the error is only printed and the callback still
                // gets 1.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                callback(1)
            }
            if (cancelable) setNegativeButton(R.string.cancel) {
                it.dismiss()
                callback(0)
            }
            show()
        }
    }

    /**
     * Dismisses the dialog and drops the reference, which also lets go of the activity it was
     * built on.
     */
    fun release() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private val instance = AppUpdater()

        fun getInstance(): AppUpdater = instance
    }
}
