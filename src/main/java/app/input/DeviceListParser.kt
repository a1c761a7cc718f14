package app.input

/** Reads the output of `adb devices`. */
object DeviceListParser {
    /**
     * One handle per `<serial> <state>` line; the header, `* daemon …` lines, blank lines and
     * lines with fewer than two fields are skipped, and extra fields (`-l`) are ignored.
     */
    fun parse(text: String): List<AndroidDeviceHandle> = text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("List of devices") && !it.startsWith("*") }
        .map { it.split(Regex("\\s+")) }
        .filter { it.size >= 2 }
        .map { AndroidDeviceHandle(serial = it[0], state = it[1]) }
}
