package action

import android.app.Activity
import prefs.AppPreferences

/** Network solution "A"/"B"/"C": records its number for the next connection. */
class UiRunnable(private val activity: Activity, private val solution: Int) : Runnable {
    override fun run() {
        if (!activity.isFinishing) AppPreferences.getInstance().putInt("network_solution", solution)
    }
}
