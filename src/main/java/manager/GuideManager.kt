/*
 * Decides when the reward offer and the rating prompt may appear, and keeps at most one guide
 * dialog open. The rules read timestamps from the shared preferences and limits from AppConfig.
 * RatingDialog writes the preference values that these rules read back.
 */
package manager

import android.app.Activity
import android.app.Dialog
import android.view.View
import bean.ServerTime
import dialogs.RatingDialog
import prefs.AppPreferences
import state.AppConfig
import state.AppState

/** The reward offer and review prompts, on the prefs the main screen names. */
class GuideManager private constructor() {
    private val prefs = AppPreferences.getInstance()
    private var dialog: Dialog? = null

    /**
     * Needs a user who is not VIP and a wait longer than freeVipHours since the last reward. For
     * example, 4 hours means more than 14,400,000 ms. A null user counts as not VIP.
     */
    fun canShowRewardAd(): Boolean = AppState.userInfo?.isVip() != true &&
        System.currentTimeMillis() - prefs.getLong("last_reward_vip_time", 0L) > AppConfig.get().freeVipHours() * 3600000L

    fun isRewardEnabled(): Boolean = AppConfig.get().config.rewardEnabled

    /**
     * True only when the expiry is set (1 or more) and not after the server's current time; a null
     * user or an expiry of 0 gives false.
     */
    fun isVipExpired(): Boolean = AppState.userInfo?.vipExpireAt?.let { it in 1..ServerTime.now() } == true

    /** Type 1 rating: not yet scored, installDays since install and intervalDays since the last prompt. */
    fun shouldShowRating(): Boolean {
        val config = AppConfig.get().reviewConfig()
        val now = System.currentTimeMillis()
        // Example: installDays 3 needs at least 259,200,000 ms since install, and the interval is
        // measured from the last prompt in the same way.
        return !prefs.getBoolean("finish_scoring", false) &&
            now - prefs.installTime() >= config.installDays * DAY &&
            now - prefs.lastReviewTime() >= config.intervalDays * DAY
    }

    fun showStarGuide(activity: Activity, anchor: View) = show(RatingDialog(activity, 3))

    fun showRatingDialog(activity: Activity) = show(RatingDialog(activity, 2))

    /**
     * Dismisses any dialog still open before showing the new one, so only the latest is tracked.
     */
    private fun show(rating: Dialog) {
        dialog?.dismiss()
        dialog = rating
        rating.show()
    }

    fun release() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private const val DAY = 86400000L
        private val manager by lazy { GuideManager() }

        fun getInstance(): GuideManager = manager
    }
}
