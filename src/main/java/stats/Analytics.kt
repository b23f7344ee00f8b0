/*
 * Appends each event name to the FileLogger's events log.
 */
package stats

import log.FileLogger

object Analytics {
    fun logEvent(event: String) = FileLogger.instance.log(event, "events")
}
