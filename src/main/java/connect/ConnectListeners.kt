/*
 * Holds the click, layout and animation listeners that the main screen attaches to its views. Each
 * listener holds the activity or control it acts on and forwards to it. The connect click defers
 * to ConnectControl, which decides the action from its state. The banner listener loads its ad at
 * most once.
 */
package connect

import ads.AdLoader
import ads.AdPlacements
import alravio.free.vpn.proxy.main.MainActivity
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.AppState

class ConnectClickListener(private val activity: MainActivity, code: Int) : View.OnClickListener {
    /**
     * The action depends on ConnectControl.state: connect, cancel or disconnect.
     */
    override fun onClick(v: View) = activity.connectControl.click()
}

/** Looks the caller's location up again, then redraws the location line. */
class LocationClickListener(private val activity: MainActivity, code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // The lookup runs on Dispatchers.IO. The location line is redrawn after it finishes,
        // whatever the result.
        activity.launch {
            withContext(Dispatchers.IO) { AppState.loadBasicInfo() }
            activity.refreshLocationInfo()
        }
    }
}

/** Loads the main banner once the banner container has been laid out. */
class BannerLayoutListener(private val bannerView: ViewGroup, activity: MainActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    private var loaded = false

    override fun onGlobalLayout() {
        // Unregisters itself on the first layout pass. The loaded flag guards against a pass that
        // was already queued.
        bannerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (loaded) return
        loaded = true
        AdLoader.instance.loadBanner(AdPlacements.MAIN_BANNER, bannerView)
    }
}

class RippleUpdateListener(private val connectControl: ConnectControl) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animated value is cast to Int, so the ripple animator must be given integer values;
        // float values would throw here.
        connectControl.rippleView.progress = animation.animatedValue as Int
        connectControl.rippleView.invalidate()
    }
}
