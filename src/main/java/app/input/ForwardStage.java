package app.input;

// A forward's setup stage, each with a log label.
public enum ForwardStage {
    /**
     * Some labels contain spaces, such as "silent squatter" and "live port". They suit log text,
     * not identifiers.
     */
    ATTACH("attach"),
    SQUATTER("squatter"),
    SILENT_SQUATTER("silent squatter"),
    REATTACH("reattach"),
    FOLLOW("follow"),
    REPOINT("repoint"),
    LIVE_PORT("live port"),
    RESTORE("restore");

    private final String label;

    ForwardStage(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
