/*
 * Writes timestamped text to one file per tag under files/logs, and mirrors each line to the
 * console through log().
 */
package log

import alravio.free.vpn.proxy.ITop
import java.io.File

/** Appends lines to one file per tag under files/logs. */
class FileLogger private constructor() {
    /**
     * Creates the logs directory on each call if it is missing.
     */
    fun file(tag: String): File = File(ITop.context.filesDir, "logs/$tag.log").apply { parentFile?.mkdirs() }

    /**
     * Synchronized so that concurrent appends through this shared instance do not interleave. Each
     * line starts with the current epoch milliseconds.
     */
    @Synchronized
    fun append(text: String, tag: String) = file(tag).appendText("${System.currentTimeMillis()} $text\n")

    fun log(text: String, tag: String) {
        Logs.console.debug(tag, text)
        append(text, tag)
    }

    companion object {
        val instance = FileLogger()
    }
}
