/*
 * Describes how an app is launched, with options that default to no force-stop and no intent
 * extras.
 */
package app.input

/**
 * How [InstallService.launch] starts an app.
 *
 * @param stopApp Force-stop the app first, so it starts fresh.
 * @param arguments String extras for the launch intent (`--es key value`).
 */
data class LaunchOptions(
    val stopApp: Boolean = false,
    val arguments: Map<String, String> = emptyMap(),
) {
    companion object {
        /** No stop, no extras: an app already running is brought to the front. */
        fun defaults(): LaunchOptions = LaunchOptions()
    }
}
