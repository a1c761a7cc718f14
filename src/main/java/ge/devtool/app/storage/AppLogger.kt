/*
 * Forwards tagged log calls to java.util.logging, mapping debug, info, warning and error to FINE,
 * INFO, WARNING and SEVERE.
 */
package ge.devtool.app.storage

import java.util.logging.Level
import java.util.logging.Logger

/** The program's log, one [Logger] per tag: debug, info, warning and error lines with an optional cause. */
object AppLogger {
    fun d(tag: String, msg: String, t: Throwable? = null) = log(Level.FINE, tag, msg, t)
    fun i(tag: String, msg: String, t: Throwable? = null) = log(Level.INFO, tag, msg, t)
    fun w(tag: String, msg: String, t: Throwable? = null) = log(Level.WARNING, tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = log(Level.SEVERE, tag, msg, t)

    /**
     * The logger is looked up by tag on every call; the logging framework returns the same logger
     * for the same name.
     */
    private fun log(level: Level, tag: String, msg: String, t: Throwable?) =
        Logger.getLogger(tag).log(level, msg, t)
}
