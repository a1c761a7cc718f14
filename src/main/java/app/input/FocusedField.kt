/*
 * Describes a focused field by id, class and optional bounds, tests points against those bounds,
 * and renders a label with bracketed corner coordinates.
 */
package app.input

data class FocusedField(
    val resourceId: String,
    val className: String,
    val bounds: Bounds?,
) {

    fun containsPoint(x: Int, y: Int): Boolean {
        val b = bounds ?: return false
        // Left and top edges are inclusive, right and bottom exclusive: bounds spanning 0 to 10
        // contain x=0 but not x=10.
        return x >= b.left && x < b.right && y >= b.top && y < b.bottom
    }

    fun toDisplayString(): String {
        val label = resourceId.ifBlank { className }
        val sb = StringBuilder(label)
        bounds?.let { b ->
            sb.append(" [").append(b.left).append(',').append(b.top).append("][").append(b.right).append(',').append(b.bottom).append(']')
        }
        return sb.toString()
    }
}
