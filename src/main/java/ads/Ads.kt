package ads

import android.app.Activity
import android.view.ViewGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.AppConfig
import stub.AdNetwork

object AdPlacements {
    const val MAIN_BANNER = "main_banner"
    const val CHANGE_SERVER_NATIVE = "change_server_native"
    const val SERVER_LIST_INTERSTITIAL = "server_list_interstitial"
    const val SERVER_LIST_INTERSTITIAL_BACKUP = "server_list_interstitial_backup"
    const val RESULT_INTERSTITIAL = "result_interstitial"
    const val RESULT_INTERSTITIAL_BACKUP = "result_interstitial_backup"
    const val COMMON_INTERSTITIAL = "common_interstitial"
}

/** A placement is enabled when the backend's config lists it. */
class AdConfig private constructor() {
    fun isEnabled(placement: String): Boolean = placement in AppConfig.get().config.ads

    companion object {
        private val instance = AdConfig()

        fun getInstance(): AdConfig = instance
    }
}

/** An ad the network filled; show() puts it on screen. */
interface Ad {
    fun show(activity: Activity)
}

/** Loads ads of enabled placements from the ad network and keeps the filled ones until shown. */
class AdLoader private constructor() {
    private val loaded = HashMap<String, Ad>()

    suspend fun load(placement: String, backup: String, activity: Activity) = withContext(Dispatchers.IO) {
        for (name in listOf(placement, backup)) {
            if (!AdConfig.getInstance().isEnabled(name) || loaded.containsKey(name)) continue
            AdNetwork.request(name, activity)?.let { synchronized(loaded) { loaded[name] = it } }
        }
    }

    /** The first loaded ad of the given placements, in their order; it is handed out once. */
    fun getLoadedAd(vararg placements: String): Ad? = synchronized(loaded) {
        placements.firstNotNullOfOrNull { loaded.remove(it) }
    }

    suspend fun loadReward(activity: Activity): Ad? = withContext(Dispatchers.IO) { AdNetwork.request("reward", activity) }

    fun loadBanner(placement: String, container: ViewGroup) {
        if (AdConfig.getInstance().isEnabled(placement)) AdNetwork.banner(placement, container)
    }

    companion object {
        val instance = AdLoader()
    }
}
