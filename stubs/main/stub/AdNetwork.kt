package stub

import ads.Ad
import android.content.Context
import android.view.ViewGroup

/**
 * Stand-in for the ad network SDK (an outside service): it never fills a request, so no ad loads.
 * Only a test's own call sets [fill], an ad that it then hands out for every request.
 */
object AdNetwork {
    @Volatile var fill: Ad? = null

    fun request(placement: String, context: Context): Ad? = fill

    fun banner(placement: String, container: ViewGroup) {
        container.removeAllViews()
    }
}
