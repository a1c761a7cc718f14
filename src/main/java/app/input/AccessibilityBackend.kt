package app.input

import kotlinx.serialization.Serializable

/**
 * Which backend drives automation input on the device.
 */
@Serializable(with = AndroidDriverModeSerializer::class)
enum class AccessibilityBackend {
    /**
     * Input through `uiautomator` in an adb shell. The default.
     */
    UIAUTOMATOR_SHELL,

    /**
     * Input through the app's in-app SDK.
     */
    IN_APP_SDK;

    companion object {
        val default: AccessibilityBackend = UIAUTOMATOR_SHELL

        /** Maps a stored name to the backend — falls back to [default] for an unknown value. */
        fun fromName(name: String): AccessibilityBackend = entries.find { it.name == name } ?: default
    }
}
