/*
 * Mutable on/off flag, enabled by default; volatile makes writes visible across threads.
 */
package app.input;

public final class ToggleFlag {
    private volatile boolean enabled = true;

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
