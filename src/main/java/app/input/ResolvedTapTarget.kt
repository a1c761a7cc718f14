/*
 * Bundles a ViewNode, its bounds and focus-related flags, compared by value.
 */
package app.input

data class ResolvedTapTarget(
    val node: ViewNode,
    val bounds: Bounds,
    val waitForEditableFocus: Boolean,
    val focusedBefore: AccessibilityNode?,
    val focusBeforeKnown: Boolean,
    val onTextField: Boolean,
)
