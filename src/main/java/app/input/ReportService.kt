package app.input

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

class ReportService(
    private val displaySize: AdbExecutor,
    private val fileService: DeviceCapture,
    private val locationService: LocationService,
    private val fingerprintEmulator: FingerprintEmulator,
) {

    fun execute(report: String, arguments: Map<String, String>) {
        // Simple actions take no arguments and are tried first, so only names they don't match
        // reach dispatchAction, which throws for anything it doesn't know.
        if (runSimpleAction(report)) return
        dispatchAction(report, arguments)
    }

    private fun runSimpleAction(report: String): Boolean {
        when (report) {
            "wifiOn" -> displaySize.run("svc", "wifi", "enable")
            "wifiOff" -> displaySize.run("svc", "wifi", "disable")
            "airplaneOn" -> {
                displaySize.run("settings", "put", "global", "airplane_mode_on", "1")
                // The setting is written first, and then the broadcast announces the new airplane
                // state.
                displaySize.runUnchecked("am", "broadcast", "-a", "android.intent.action.AIRPLANE_MODE", "--ez", "state", "true")
            }
            "airplaneOff" -> {
                displaySize.run("settings", "put", "global", "airplane_mode_on", "0")
                displaySize.runUnchecked("am", "broadcast", "-a", "android.intent.action.AIRPLANE_MODE", "--ez", "state", "false")
            }
            "darkMode" -> displaySize.run("cmd", "uimode", "night", "yes")
            "lightMode" -> displaySize.run("cmd", "uimode", "night", "no")
            "enableAnimations" -> setAnimationScales("1")
            "disableAnimations" -> setAnimationScales("0")
            else -> return false
        }
        // Only the else branch returns false, which lets execute go on to dispatchAction.
        return true
    }

    private fun dispatchAction(report: String, arguments: Map<String, String>) {
        // For gpsLocation, the short key wins over the full key. A value that doesn't parse falls
        // through to the next key and then to the default.
        when (report) {
            "gpsLocation" -> locationService.setLocation(
                arguments.readNumber("lat", "latitude", 41.6938),
                arguments.readNumber("long", "longitude", 44.8015),
            )
            "clearAppData" -> displaySize.run("pm", "clear", arguments.requireAppId(report))
            "resetPermissions" -> displaySize.run("pm", "reset-permissions", arguments.requireAppId(report))
            "recordScreen" -> fileService.startRecording(arguments["name"] ?: arguments["value"])
            "screenshot" -> fileService.takeScreenshot(arguments["name"] ?: arguments["value"])
            "fingerprint" -> fingerprintEmulator.injectFingerprint(arguments)
            else -> throw E2eUnsupportedCommandException("Android device action '$report' is not supported")
        }
    }

    /** Reads the app id from `appId`, falling back to `value`. */
    private fun Map<String, String>.requireAppId(report: String): String =
        this["appId"] ?: this["value"]
        ?: throw E2eExecutionException("$report requires appId")

    /** Reads a coordinate under its short or full key, falling back to a default. */
    private fun Map<String, String>.readNumber(short: String, full: String, default: Double): Double =
        this[short]?.toDoubleOrNull() ?: this[full]?.toDoubleOrNull() ?: default

    /**
     * All three scales get the same value: "0" turns animations off and "1" is normal speed.
     */
    private fun setAnimationScales(scale: String) {
        displaySize.run("settings", "put", "global", "window_animation_scale", scale)
        displaySize.run("settings", "put", "global", "transition_animation_scale", scale)
        displaySize.run("settings", "put", "global", "animator_duration_scale", scale)
    }
}
