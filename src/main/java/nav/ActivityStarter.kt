/*
 * Starts an activity of the given class, with the name-value pairs packed into the intent's extras
 * through bundleOf.
 */
package nav

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf

object ActivityStarter {
    fun start(activity: Activity, cls: Class<*>, vararg extras: Pair<String, Any?>) {
        activity.startActivity(Intent(activity, cls).putExtras(bundleOf(*extras)))
    }
}
