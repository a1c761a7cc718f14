package app.input;

// Where a launch attempt stands; each state carries a display label.
public enum LaunchState {
    /**
     * IDLE, READY and FAILED all make isInProgress false. A new in-flight state also has to be
     * added to that check.
     */
    IDLE("idle"),
    LAUNCHING("forwarding to the in-app SDK"),
    AWAITING_READY("waiting for driver to respond"),
    READY("ready"),
    FAILED("failed");

    private final String label;

    LaunchState(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    // True while a launch attempt is in flight (forwarding or waiting for the
    // driver to respond).
    public final boolean isInProgress() {
        return this == LAUNCHING || this == AWAITING_READY;
    }
}
