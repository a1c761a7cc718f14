/*
 * Logs recovered failures as warnings, with the exception attached.
 */
package app.input

import ge.devtool.app.storage.AppLogger

/** Logs a failure that the code recovers from, as a warning. */
object ErrorLog {
    fun report(t: Throwable) = AppLogger.w("ErrorLog", t.message ?: t.toString(), t)
}
