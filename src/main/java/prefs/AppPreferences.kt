/*
 * Wraps the app_prefs SharedPreferences in one lazily created instance. It offers typed getters
 * and setters, plus named accessors that fix each key and its default. Every write goes through
 * apply(), so the value is in memory at once and reaches disk in the background.
 */
package prefs

import alravio.free.vpn.proxy.ITop
import android.content.Context

class AppPreferences private constructor() {
    private val prefs get() = ITop.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    /**
     * A null value removes the key, so getString returns null again afterwards.
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun getString(key: String): String? = prefs.getString(key, null)

    fun installTime(): Long = getLong("install_time", 0L)
    fun launchCount(): Long = getLong("launch_count", 0L)
    fun lastCategory(): Int = getInt("select_category", 1)
    fun lastReviewTime(): Long = getLong("last_review_time", 0L)
    fun batteryOptimizationTime(): Long = getLong("battery_optimization", 0L)
    fun splitTunnelingTime(): Long = getLong("split_tunneling_time", 0L)
    fun saveSplitTunnelApps(apps: Set<String>) = prefs.edit().putStringSet("split_tunnel_apps", apps).apply()
    fun isBatteryTipEnabled(): Boolean = getBoolean("battery_tip_enabled", true)
    fun isBatteryTipDone(): Boolean = getBoolean("battery_tip_done", false)
    fun connectStartTime(): Long = getLong("connect_start_time", 0L)

    /** Marks the first run and counts each app start; called once by the Application. */
    fun onAppStart() {
        if (installTime() == 0L) putLong("install_time", System.currentTimeMillis())
        // For example, a stored count of 2 becomes 3, and a fresh install goes from 0 to 1.
        putLong("launch_count", launchCount() + 1)
    }

    companion object {
        @Volatile private var instance: AppPreferences? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock. The second
         * check inside synchronized stops two racing threads from each creating an instance.
         */
        fun getInstance(): AppPreferences = instance ?: synchronized(this) { instance ?: AppPreferences().also { instance = it } }

        /**
         * Only exactly 1 takes the singular: 1 gives "1 day", while 0 gives "0 days".
         */
        fun formatTrialDays(days: Int): String = if (days == 1) "1 day" else "$days days"
    }
}
