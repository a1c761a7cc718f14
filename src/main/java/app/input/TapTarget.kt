package app.input

/** What a tap aims at: a point on the screen or the element a selector resolves to. */
sealed interface TapTarget

/**
 * A screen point. [x] and [y] are raw coordinates as written in the step: pixels ("540", "12px")
 * or a percentage of the screen size ("50%"); [TapCoordinates] resolves them.
 */
data class PointTarget(val x: String, val y: String) : TapTarget

/** The element [selector] resolves to; the tap lands on its centre. */
data class SelectorTarget(val selector: Selector) : TapTarget
