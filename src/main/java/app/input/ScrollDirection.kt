/*
 * Lists the four step directions, and parse maps a word such as " Up " to its entry by comparing
 * the trimmed word with each name, ignoring case.
 */
package app.input

/** The direction of a scroll or swipe step. */
enum class ScrollDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    companion object {
        /** The direction named by [value], ignoring case and outer whitespace; null for any other word. */
        fun parse(value: String): ScrollDirection? =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }
}
