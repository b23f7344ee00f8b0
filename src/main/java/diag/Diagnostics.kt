/*
 * Reads and writes two diagnostic flags in the shared app preferences.
 */
package diag

import prefs.AppPreferences

object Diagnostics {
    fun setLogUploadEnabled(enabled: Boolean) = AppPreferences.getInstance().putBoolean("log_upload_enabled", enabled)

    /**
     * Returns false when the flag has never been stored.
     */
    fun isBatteryGuideDisabled(): Boolean = AppPreferences.getInstance().getBoolean("battery_guide_disabled", false)
}
