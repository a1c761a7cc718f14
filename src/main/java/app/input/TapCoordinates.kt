package app.input

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Turns a [TapTarget] into screen coordinates: a point's x and y as pixels or
 * percentages of the screen size, a selector's as the centre of its element.
 */
internal class TapCoordinates(
    private val viewport: AdbExecutor,
    private val finder: AppLifecycleService,
) {
    fun resolve(target: TapTarget, tree: NodeTree?): Pair<String, String> {
        return when (target) {
            is PointTarget -> resolveX(target.x) to resolveY(target.y)
            is SelectorTarget -> {
                // Look the bounds up in the caller's snapshot first; the finder
                // is only asked when that misses.
                val resolved = (tree?.let { boundsFor(target, it) })
                    ?: finder.find(
                        { boundsFor(target, it) },
                        "Selector is not visible: ${ViewFinder.describe(target.selector)}",
                    )
                resolved.centerX.toString() to resolved.centerY.toString()
            }
        }
    }

    private fun boundsFor(target: SelectorTarget, tree: NodeTree) = tree.findBounds(target.selector)

    fun resolveX(value: String) = resolveCoordinate(value, Pair<Int, Int>::first)
    fun resolveY(value: String) = resolveCoordinate(value, Pair<Int, Int>::second)

    private fun resolveCoordinate(value: String, dimension: (Pair<Int, Int>) -> Int): String {
        // Only the outer whitespace is trimmed, so "50 px" becomes "50 " and is rejected.
        val trimmed = value.trim().removeSuffix("px")
        return when {
            // Truncated toward zero. For example, 33.3% of 1080 is 359.64, which becomes 359.
            // Values outside 0 to 100 are not clamped.
            trimmed.endsWith("%") -> {
                val percent = trimmed.removeSuffix("%").toDoubleOrNull()
                    ?: throw E2eExecutionException("Invalid percentage coordinate: $value")
                ((percent / 100.0) * dimension(viewport.getScreenSize())).toInt().toString()
            }
            // Only whole numbers pass this check. "12.5" is rejected, and "007" is returned as
            // "7".
            trimmed.toIntOrNull() != null -> trimmed.toInt().toString()
            else -> throw E2eExecutionException("Invalid Android tap coordinate: $value")
        }
    }
}
