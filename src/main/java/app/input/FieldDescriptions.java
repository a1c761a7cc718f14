package app.input;

// Text form of a selector, optionally prefixed with "field:".
public final class FieldDescriptions {

    private static final String describeWithPrefix(Selector selector, boolean withPrefix) {
        return withPrefix ? "field:" + ViewFinder.selectorToString(selector) : ViewFinder.selectorToString(selector);
    }

    /**
     * Returns the text of ViewFinder.selectorToString, with "field:" prepended only when
     * withPrefix is true.
     */
    public static final String describe(Selector selector, boolean withPrefix) {
        return describeWithPrefix(selector, withPrefix);
    }
}
