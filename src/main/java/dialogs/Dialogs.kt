/*
 * Holds the concrete dialogs built on CommonDialog, plus a shared helper that opens the store.
 * Most dialogs expose their button actions as replaceable properties that default to dismissing.
 * The buttons call these properties when clicked, so a listener assigned after construction still
 * takes effect. RatingDialog stores its outcome in preferences under keys the rating rules read.
 * The change-server and disconnect dialogs show an ad together with themselves.
 */
package dialogs

import ads.Ad
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Window
import bean.PromotionInfo
import com.itop.vpn.R
import prefs.AppPreferences
import stats.Analytics

/**
 * Opens the store page for the package through a market URI. The new-task flag lets a context that
 * is not an activity start it.
 */
private fun openStore(context: Context, pkg: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

class CancelConnectDialog(activity: Activity) : CommonDialog(activity) {
    var keepListener: (Dialog) -> Unit = { it.dismiss() }
    var stopListener: (Dialog) -> Unit = { it.dismiss() }

    init {
        setMessageRes(R.string.cancel_connect_tip)
        // Passes through the property instead of capturing its current value, so reassigning
        // keepListener later still works.
        setNegativeButton(R.string.keep_connecting) { keepListener(it) }
        setPositiveButton(R.string.stop) { stopListener(it) }
    }
}

/** A loaded ad is shown along with the dialog. */
class ChangeServerDialog(private val activity: Activity, private val ad: Ad?) : CommonDialog(activity) {
    var cancelListener: (Dialog) -> Unit = { it.dismiss() }
    var changeListener: (Dialog) -> Unit = { it.dismiss() }

    init {
        setMessageRes(R.string.change_server_tip)
        setNegativeButton(R.string.cancel) { cancelListener(it) }
        setPositiveButton(R.string.change) { changeListener(it) }
    }

    override fun show() {
        super.show()
        // The ad is shown only after the dialog itself; a null ad shows nothing.
        ad?.show(activity)
    }
}

class DisconnectDialog(private val activity: Activity, private val ad: Ad?) : CommonDialog(activity) {
    var cancelListener: (Dialog) -> Unit = { it.dismiss() }
    var disconnectListener: (Dialog) -> Unit = { it.dismiss() }

    init {
        setMessageRes(R.string.disconnect_tip)
        setNegativeButton(R.string.cancel) { cancelListener(it) }
        setPositiveButton(R.string.disconnect) { disconnectListener(it) }
    }

    override fun show() {
        super.show()
        // The ad is shown only after the dialog itself; a null ad shows nothing.
        ad?.show(activity)
    }
}

/** The disconnect question with the free VIP offer as its positive button. */
class DisconnectRewardDialog(activity: Activity, showReward: Boolean) : CommonDialog(activity) {
    var disconnectListener: (Dialog) -> Unit = { it.dismiss() }
    private var rewardListener: (Dialog) -> Unit = { it.dismiss() }

    init {
        // Joins the disconnect text and the reward text on two lines in one message.
        setMessage(context.getString(R.string.disconnect_tip) + "\n" + context.getString(R.string.reward_tip))
        showCloseIcon = true
        setNegativeButton(R.string.disconnect) { disconnectListener(it) }
        // Without showReward, no positive button is bound, so only the disconnect action and the
        // close icon remain.
        if (showReward) setPositiveButton(R.string.get_free_vip) { rewardListener(it) }
    }

    /**
     * Only matters when showReward was true, since otherwise no button calls it.
     */
    fun setRewardListener(listener: (Dialog) -> Unit) {
        rewardListener = listener
    }
}

class PromotionDialog(activity: Activity, title: String, button: String, content: String, info: PromotionInfo) :
    CommonDialog(activity) {
    init {
        setDialogTitle(title)
        setMessage(content)
        // Dismisses first, then opens the store for the promoted package.
        setPositiveButton(button) {
            it.dismiss()
            openStore(context, info.packageName)
        }
    }
}

/** Asks for a store rating and records the answer the rating rules read. */
class RatingDialog(activity: Activity, private val type: Int) : CommonDialog(activity) {
    init {
        setDialogTitleRes(R.string.app_name)
        setMessageRes(R.string.rating_tip)
        setNegativeButton(R.string.cancel) {
            later()
            it.dismiss()
        }
        setPositiveButton(R.string.rate) {
            // Setting finish_scoring to true makes GuideManager.shouldShowRating return false from
            // then on. The review time is recorded as well.
            val prefs = AppPreferences.getInstance()
            prefs.putBoolean("finish_scoring", true)
            prefs.putBoolean("on_click_gp_but", true)
            prefs.putLong("last_review_time", System.currentTimeMillis())
            openStore(context, context.packageName)
            it.dismiss()
        }
        // Cancelling by back or outside touch is recorded as "later", the same as the cancel
        // button.
        setOnCancelListener { later() }
    }

    /**
     * Resets last_review_time to now, so the rating interval is counted again from this moment.
     */
    private fun later() {
        val prefs = AppPreferences.getInstance()
        val now = System.currentTimeMillis()
        prefs.putBoolean("first_time_rating", true)
        prefs.putLong("unfinished_grading_time", now)
        prefs.putLong("last_review_time", now)
    }

    override fun show() {
        super.show()
        // The event name carries the type, for example "rating_show_2" when shown from
        // showRatingDialog.
        Analytics.logEvent("rating_show_$type")
    }
}

class LoadingDialog(activity: Activity) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        // The back key cannot close it; it closes only when code dismisses it.
        setCancelable(false)
    }
}
