/*
 * Formats an epoch-millisecond time with a pattern in the US locale.
 */
package datetime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Builds a new SimpleDateFormat on each call, so no formatter is shared between callers.
     */
    fun format(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(time))
}
