package app.input

/** The start and end points of one swipe, in screen pixels. */
data class SwipeCoordinates(
    val startX: Int,
    val startY: Int,
    val endX: Int,
    val endY: Int,
)
