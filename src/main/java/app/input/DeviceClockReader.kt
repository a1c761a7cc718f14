package app.input

import ge.devtool.app.storage.AppLogger

/** Matches `date`'s `%s` then `%z` on one line, e.g. `1782000143 +0000`. */
private val CLOCK_PATTERN = Regex("""(\d+) ([+-]\d{4})""")

/** Reads the device's current clock with `date +%s %z`.
 *
 *  Returns the device's current epoch + UTC offset, or null when the read fails or the
 *  output doesn't match; failures are logged, never thrown. */
fun readDeviceClock(shell: AdbExecutor): DeviceClockTime? {
    // runCatching turns any thrown exception into a failed Result, so callers see null instead.
    val output = runCatching { shell.runUnchecked("date", "+%s %z") }
        .onFailure { ErrorLog.report(it) }
    output.exceptionOrNull()?.let { AppLogger.w("DeviceClock", "Couldn't read the device's clock", it) }

    val trimmed = output.getOrNull()?.trim() ?: return null
    // The whole trimmed output must match. For example, "1782000143 +0000" gives epochSeconds
    // 1782000143 and utcOffset "+0000", while extra text gives null.
    val match = CLOCK_PATTERN.matchEntire(trimmed)
        ?: run {
            // take(80) keeps an unexpected, possibly long output from flooding the log.
            AppLogger.w("DeviceClock", "Unexpected device clock output: ${trimmed.take(80)}")
            return null
        }
    return DeviceClockTime(
        epochSeconds = match.groupValues[1].toLong(),
        utcOffset = match.groupValues[2],
    )
}
