package app.input

/** The device's clock as `date '+%s %z'` prints it: epoch seconds and the UTC offset, e.g. "+0400". */
data class DeviceClockTime(
    val epochSeconds: Long,
    val utcOffset: String,
)
