/*
 * An integer screen rectangle used for hit tests, overlap checks and tap centers.
 */
package app.input

/**
 * A screen rectangle in pixels. Left and top edges are inclusive, right and bottom exclusive.
 */
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Width and height go negative for an inverted rectangle, and area treats that case as 0.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /** Area as Long, 0 for an empty or inverted rectangle. */
    val area: Long get() = if (width <= 0 || height <= 0) 0L else width.toLong() * height

    /**
     * Integer division rounds toward zero: left 0 and right 5 give a centerX of 2.
     */
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2

    /**
     * A point on the right or bottom edge is outside: (10,10) is not in Bounds(0,0,10,10).
     */
    fun contains(x: Int, y: Int): Boolean = x >= left && x < right && y >= top && y < bottom

    /** Strict: rectangles that only share an edge don't overlap. */
    fun overlaps(other: Bounds): Boolean =
        right > other.left && left < other.right && bottom > other.top && top < other.bottom

    companion object {
        /** The bounds of a node that reported none. */
        val EMPTY = Bounds(0, 0, 0, 0)
    }
}
