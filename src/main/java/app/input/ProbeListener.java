package app.input;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonElement;

// Callbacks from a prober poll cycle.
public interface ProbeListener {

    /**
     * The tree arrives as a function and is produced only when invoked.
     */
    void onEvent(SdkIdentity identity, Function0<? extends JsonElement> tree);

    /**
     * The boolean return is the listener's answer to the failure.
     */
    boolean onFailure(Exception error, long failedAt, Prober prober);

    // Default no-op.
    default void onStateChanged(boolean currentAvailable) {
    }
}
