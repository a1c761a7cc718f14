/*
 * Formats epoch milliseconds as time of day, to the millisecond, in a given zone, dropping the
 * date.
 */
package app.input

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal object TimeFormatter {
    /**
     * DateTimeFormatter is immutable, so this single instance serves concurrent callers.
     */
    private val FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    /** Epoch millis as `HH:mm:ss.SSS` in [zone]. */
    fun formatTime(epochMillis: Long, zone: ZoneId): String =
        FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(zone))
}
