/*
 * Wraps Android's Log calls; Logs.console is just another name for this object.
 */
package log

import android.util.Log

/** The console logger; Logs.console is the same object. */
object Logger {
    fun debug(tag: String, msg: String = "") = Log.d(tag, msg)
    fun info(tag: String, msg: String = "") = Log.i(tag, msg)
    fun warn(tag: String, msg: String = "") = Log.w(tag, msg)
    fun print(msg: String) = Log.i("console", msg)
    /**
     * Keeps the text before the first space, capped at 23 characters. For example, "connect start"
     * becomes "connect".
     */
    fun formatTag(text: String): String = text.substringBefore(" ").take(23)
}

object Logs {
    val console = Logger
}
