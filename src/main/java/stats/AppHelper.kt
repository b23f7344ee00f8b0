/*
 * Small helpers that write to the FileLogger under "app" or "vpn". They also report whether the
 * app is exempt from battery optimization, which is false when no PowerManager is available.
 */
package stats

import android.content.Context
import android.os.PowerManager
import log.FileLogger

object AppHelper {
    fun init(context: Context) = FileLogger.instance.append("init ${context.javaClass.simpleName}", "app")

    fun reportError(context: Context, message: String) = FileLogger.instance.log(message, "vpn")

    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true
}
