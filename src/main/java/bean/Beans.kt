/*
 * Holds the data classes for backend answers and app state. Every field has a default, so each
 * class can be built with no arguments and missing values come out empty or zero. AppMessage keeps
 * its closed flag in the shared preferences, keyed by its id, so a closed message stays closed
 * across launches. ServerTime holds one shared offset that turns the device clock into the
 * backend's clock.
 */
package bean

import prefs.AppPreferences
import java.io.Serializable

/** What the backend knows of the caller's address; lists stay non-null when the field is missing. */
data class BasicInfo(
    val ip: String = "",
    val country: String = "",
    val city: String = "",
    val code: String = "",
    val whatsAppCountries: List<String> = emptyList(),
    val luckyDrawCountries: List<String> = emptyList(),
    val time: Long = 0
) {
    /**
     * Returns the raw code field as given by the backend.
     */
    fun countryCode(): String = code
}

data class IpInfo(val ip: String = "", val region: String = "", val country: String = "")

/**
 * Serializable so that ServerVpnItem can write it into a Parcel with writeSerializable.
 */
data class VpnServer(
    val ip: String = "",
    val region: String = "",
    val country: String = "",
    val categories: List<Int> = emptyList(),
    val load: Int = 0
) : Serializable

data class VpnCity(val name: String = "", val servers: List<VpnServer> = emptyList())

data class VpnCountry(val name: String = "", val code: String = "", val cities: List<VpnCity> = emptyList())

/** The in-app text message; action 0 none, 1 web page, 2 store page. */
data class AppMessage(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val action: Int = 0,
    val webUrl: String = "",
    val targetStore: String = "",
    val closable: Int = 0,
    val eventName: String = "",
    val clickEvent: String = "",
    val closeEvent: String = ""
) {
    /**
     * Reads false until markClosed has stored true under the same id-based key.
     */
    fun isClosed(): Boolean = AppPreferences.getInstance().getBoolean("message_closed_$id", false)

    fun markClosed() = AppPreferences.getInstance().putBoolean("message_closed_$id", true)
}

data class PromotionInfo(
    val title: String = "",
    val content: String = "",
    val button: String = "",
    val ignoreInstalled: Boolean = false,
    val packageName: String = ""
)

data class AppUpdateInfo(val versionCode: Int = 0, val versionName: String = "", val content: String = "", val url: String = "")

data class HolidayPromotion(val enabled: Boolean = false, val startTime: Long = 0, val endTime: Long = 0, val type: Int = 0)

data class ReviewConfig(
    val type: Int = 0,
    val enabled: Boolean = false,
    val installDays: Long = 0,
    val intervalDays: Long = 0,
    val minutes: Long = 0
)

/** vipStatus: 0, 1 not VIP, 2 expired, 3 VIP. */
data class UserInfo(
    val email: String = "",
    val token: String = "",
    val tokenExpireAt: Long = 0,
    val vipStatus: Int = 0,
    val vipExpireAt: Long = 0,
    val earlyDiscount: Boolean = false
) {
    /**
     * Only status 3 counts as VIP; statuses 0, 1 and 2 all return false.
     */
    fun isVip(): Boolean = vipStatus == 3

    fun isEarlyDiscount(): Boolean = earlyDiscount
}

/** The backend's clock: the offset is taken from each basic info answer. */
object ServerTime {
    /**
     * Volatile so that a write from a network thread is seen by readers on other threads. At zero,
     * now() is just the device clock.
     */
    @Volatile var offset = 0L

    /**
     * Example: a device clock of 1,000,000 with an offset of 5,000 gives 1,005,000.
     */
    fun now(): Long = System.currentTimeMillis() + offset
}

/** The backend's server list answer. */
data class ServerList(val countries: List<VpnCountry> = emptyList())
