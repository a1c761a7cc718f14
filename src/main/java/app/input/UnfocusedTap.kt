package app.input

/**
 * A tap at ([x], [y]) on a text field that didn't take focus; [retap] taps
 * it again.
 */
data class UnfocusedTap(
    val x: Int,
    val y: Int,
    val focusedBefore: FocusedField?,
    val focusedNow: FocusedField?,
    val retap: (() -> Unit)?
) {
    /**
     * The 1500ms is fixed text here, not taken from any parameter of this class.
     */
    fun describeFailure(operation: String): String =
        "$operation: the text field tapped at ($x, $y) didn't take focus within 1500ms " +
            "(focused: ${focusedNow?.toDisplayString() ?: "none"}); not typing into another field"
}
