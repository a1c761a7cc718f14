/*
 * Seven selector kinds, each holding a short key; POSITION's key is "index", not its constant
 * name.
 */
package app.input;

// Selector kinds, each with its short key.
public enum SelectorKind {
    ID("id"),
    TEST_TAG("testTag"),
    LABEL("label"),
    TEXT("text"),
    CHILD_OF("childOf"),
    SIBLING_OF("siblingOf"),
    POSITION("index");

    private final String key;

    SelectorKind(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }
}
