/*
 * Nine probe outcomes, each holding a fixed description string and no other data or behavior.
 */
package app.input;

// Result of a probe, each with a human-readable description.
public enum ProbeStatus {
    OK("OK"),
    DEVICE_OFFLINE("Device offline"),
    SDK_NOT_RUNNING("SDK not running in the app"),
    WRONG_PACKAGE("SDK answering for a different package"),
    STALE_FORWARD("Forward points at the wrong port"),
    FORWARD_MISSING("Runs' forward missing from adb forwards"),
    SDK_TOO_OLD("SDK version too old"),
    SDK_FROZEN("SDK frozen"),
    APP_BUSY("App's main thread busy");

    private final String description;

    ProbeStatus(String description) {
        this.description = description;
    }

    /**
     * Returns the text given at declaration, e.g. APP_BUSY gives "App's main thread busy".
     */
    public final String getDescription() {
        return description;
    }
}
