/*
 * Runs named device actions. execute first tries runSimpleAction, which handles argument-free
 * toggles (wifi, airplane mode, night mode, animations) directly through the shell. Any other name
 * goes to dispatchAction, which reads arguments and hands off to LocationService, DeviceCapture or
 * FingerprintEmulator. Unknown names end in E2eUnsupportedCommandException.
 */
package app.input

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

class ReportService(
    private val shell: AdbExecutor,
    private val capture: DeviceCapture,
    private val locationService: LocationService,
    private val fingerprintEmulator: FingerprintEmulator,
) {

    fun execute(action: String, arguments: Map<String, String>) {
        // runSimpleAction returns true only when it matched and ran an action, so a matched name
        // never reaches dispatchAction.
        if (runSimpleAction(action)) return
        dispatchAction(action, arguments)
    }

    private fun runSimpleAction(action: String): Boolean {
        when (action) {
            "wifiOn" -> shell.run("svc", "wifi", "enable")
            "wifiOff" -> shell.run("svc", "wifi", "disable")
            "airplaneOn" -> {
                // The global setting is written with run, then the AIRPLANE_MODE broadcast carries
                // the same state through runUnchecked.
                shell.run("settings", "put", "global", "airplane_mode_on", "1")
                shell.runUnchecked("am", "broadcast", "-a", "android.intent.action.AIRPLANE_MODE", "--ez", "state", "true")
            }
            "airplaneOff" -> {
                shell.run("settings", "put", "global", "airplane_mode_on", "0")
                shell.runUnchecked("am", "broadcast", "-a", "android.intent.action.AIRPLANE_MODE", "--ez", "state", "false")
            }
            "darkMode" -> shell.run("cmd", "uimode", "night", "yes")
            "lightMode" -> shell.run("cmd", "uimode", "night", "no")
            "enableAnimations" -> setAnimationScales("1")
            "disableAnimations" -> setAnimationScales("0")
            else -> return false
        }
        // Reached only after a matched branch, because the else branch has already returned false.
        return true
    }

    private fun dispatchAction(action: String, arguments: Map<String, String>) {
        // Coordinates fall back per key. For example, {"lat": "48.85"} with no longitude key gives
        // 48.85 and the default 44.8015, and a non-numeric value also falls back to the default.
        when (action) {
            "gpsLocation" -> locationService.setLocation(
                arguments.readNumber("lat", "latitude", 41.6938),
                arguments.readNumber("long", "longitude", 44.8015),
            )
            "clearAppData" -> shell.run("pm", "clear", arguments.requireAppId(action))
            "resetPermissions" -> shell.run("pm", "reset-permissions", arguments.requireAppId(action))
            "recordScreen" -> capture.startRecording(arguments["name"] ?: arguments["value"])
            "screenshot" -> capture.takeScreenshot(arguments["name"] ?: arguments["value"])
            "fingerprint" -> fingerprintEmulator.injectFingerprint(arguments)
            else -> throw E2eUnsupportedCommandException("Android device action '$action' is not supported")
        }
    }

    /** Reads the app id from `appId`, falling back to `value`. */
    private fun Map<String, String>.requireAppId(action: String): String =
        this["appId"] ?: this["value"]
        ?: throw E2eExecutionException("$action requires appId")

    /** Reads a coordinate under its short or full key, falling back to a default. */
    private fun Map<String, String>.readNumber(short: String, full: String, default: Double): Double =
        this[short]?.toDoubleOrNull() ?: this[full]?.toDoubleOrNull() ?: default

    /**
     * The same scale goes to all three global animation settings: "0" turns animations off and "1"
     * restores normal speed.
     */
    private fun setAnimationScales(scale: String) {
        shell.run("settings", "put", "global", "window_animation_scale", scale)
        shell.run("settings", "put", "global", "transition_animation_scale", scale)
        shell.run("settings", "put", "global", "animator_duration_scale", scale)
    }
}
