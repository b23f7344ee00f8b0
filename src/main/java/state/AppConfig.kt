/*
 * Holds the backend's app config as one immutable Config snapshot. The snapshot is fetched through
 * Api on an IO thread and then read by the getters. Until a fetch succeeds, the defaults are
 * served. A failed fetch keeps the previous snapshot and leaves loaded unset, so the next refresh
 * tries again.
 */
package state

import bean.AppMessage
import bean.AppUpdateInfo
import bean.HolidayPromotion
import bean.PromotionInfo
import bean.ReviewConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.Api
import net.ApiResult

/** The backend's config answer; a missing field keeps its default. */
data class Config(
    val freeVipHours: Int = 0,
    val holidayPromotion: HolidayPromotion = HolidayPromotion(),
    val luckyDrawDays: Int = -1,
    val reviewConfig: ReviewConfig = ReviewConfig(),
    val ipCheckUrl: String = "",
    val rewardEnabled: Boolean = false,
    val remote: Map<String, String> = emptyMap(),
    val ads: List<String> = emptyList(),
    val message: AppMessage? = null,
    val promotion: PromotionInfo? = null,
    val update: AppUpdateInfo? = null
)

class AppConfig private constructor() {
    /**
     * The Config is swapped as a whole and never changed in place, so a reader sees either the old
     * snapshot or the new one.
     */
    @Volatile var config = Config()
    @Volatile private var loaded = false

    fun freeVipHours(): Int = config.freeVipHours
    fun holidayPromotion(): HolidayPromotion = config.holidayPromotion
    fun luckyDrawDays(): Int = config.luckyDrawDays
    fun reviewConfig(): ReviewConfig = config.reviewConfig
    fun ipCheckUrl(): String = config.ipCheckUrl

    /** Fetches the config unless it is loaded already and force is false. */
    suspend fun refresh(force: Boolean): ApiResult<Config> = withContext(Dispatchers.IO) {
        // A cached config is returned as a success without touching the network.
        if (loaded && !force) return@withContext ApiResult(true, config)
        Api.post("config", emptyMap(), Config::class.java).also {
            if (it.success) {
                config = it.data!!
                loaded = true
            }
        }
    }

    companion object {
        private val instance = AppConfig()

        fun get(): AppConfig = instance
    }
}
