/*
 * Holds the shared default timeout, thirty seconds, for adb commands that name none.
 */
package app.input

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object Timeouts {

    /**
     * The timeout of an adb command that names none.
     */
    val defaultTimeout: Duration =
            30.toDuration(DurationUnit.SECONDS)
}
