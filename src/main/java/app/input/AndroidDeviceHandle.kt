package app.input

/** A device handle returned by [AdbDeviceFinder.listDevices] — just the [serial] and `adb
 *  devices`'s [state] (`"device"`, `"offline"`, …). */
data class AndroidDeviceHandle(val serial: String, val state: String)
