package app.input

/**
 * Lists connected devices via `adb devices`, run through [AdbShell.run] with no serial.
 */
class AdbDeviceFinder(private val shell: AdbShell = AdbShellRunner) {

    /** Lists the attached devices (stdout parsed via [parseDevices]). */
    fun listDevices(): List<AndroidDeviceHandle> = parseDevices(shell.run(null, "devices"))

    /** serial of the first device whose state is `"device"` (i.e. an online one), or null. */
    fun firstOnlineSerial(): String? = listDevices().firstOrNull { it.state == "device" }?.serial

    /** serials of all devices in the `"device"` (online) state. */
    fun onlineSerials(): List<String> = listDevices().filter { it.state == "device" }.map { it.serial }

    /**
     * Parses `adb devices` output ([stdout]) into device handles.
     */
    fun parseDevices(stdout: String): List<AndroidDeviceHandle> =
        DeviceListParser.parse(stdout).map { AndroidDeviceHandle(serial = it.serial, state = it.state) }
}
