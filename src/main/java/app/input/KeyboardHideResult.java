/*
 * Immutable value pairing the two boolean flags of a keyboard hide, with equality and hashing over
 * both.
 */
package app.input;

// Outcome of the hide: wasVisible (IME was up before the call) and hidden (it's
// gone after).
public final class KeyboardHideResult {

    private final boolean wasVisible;
    private final boolean hidden;

    public KeyboardHideResult(boolean wasVisible, boolean hidden) {
        this.wasVisible = wasVisible;
        this.hidden = hidden;
    }

    public final boolean getWasVisible() {
        return wasVisible;
    }

    public final boolean getHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        return "DevtoolAndroidKeyboardHide(wasVisible=" + wasVisible + ", hidden=" + hidden + ')';
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false) yields
     * 1231*31+1237 = 39398 while (false, true) yields 39578, and the order of the flags matters.
     */
    @Override
    public int hashCode() {
        return Boolean.hashCode(wasVisible) * 31 + Boolean.hashCode(hidden);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Null or any other type fails the instanceof check and is unequal, and equal results
        // always hash alike because both methods use the same two fields.
        if (!(other instanceof KeyboardHideResult)) return false;
        KeyboardHideResult that = (KeyboardHideResult) other;
        if (wasVisible != that.wasVisible) return false;
        if (hidden != that.hidden) return false;
        return true;
    }
}
