package app.input

/**
 * Both versions are kept as raw strings and are not compared here.
 */
data class StaleInAppSdkInfo(
    /** The SDK version reported by the device. */
    val deviceVersion: String,
    /** The SDK version the app expects. */
    val expectedVersion: String,
)
