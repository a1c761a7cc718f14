/*
 * Holds an indent, class name, local bounds and an optional resource id.
 */
package app.input

data class DumpsysViewLine(
    val indent: Int,
    val className: String,
    val localBounds: Bounds,
    val resourceId: String?,
)
