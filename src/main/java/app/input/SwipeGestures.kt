/*
 * Turns gesture requests into screen coordinates and hands them to the command runner as swipe or
 * pinch commands. Every entry reads the screen size first. Those that take a selector wait for the
 * element through the lifecycle service and start from the centre of its bounds. Each swipe style
 * has its own geometry: fixed-percentage swipes across the screen's middle, swipes from an element
 * out to a line near the edge, and fraction-length swipes centred on a point. All coordinates come
 * from integer percent arithmetic, so they truncate toward zero.
 */
package app.input

/**
 * The swipe and pinch gestures: screen-relative swipes from an edge, a fraction or an element, and
 * the two-finger pinches. ScrollDirections here are finger directions (UP moves the finger up).
 */
internal class SwipeGestures(
    private val adb: AdbExecutor,
    private val waiter: AppLifecycleService,
    private val runner: CommandRunner,
) {

    /**
     * Vertical swipe down the middle column from 80% to 20% of height over 100 ms. For example,
     * height 2000 swipes from 1600 to 400.
     */
    fun swipeUp() {
        val (width, height) = adb.getScreenSize()
        val x = (width / 2).toString()
        val y1 = (height * 80 / 100).toString()
        val y2 = (height * 20 / 100).toString()
        runner.runCommand(arrayOf("swipe", x, y1, x, y2, "100"))
    }

    /**
     * With no selector, a missing direction goes to swipeUp (80% to 20%). A given direction goes
     * to swipeFromEdge instead, where UP runs from 90% to 10%.
     */
    fun swipeOnElement(selector: Selector?, direction: ScrollDirection?) {
        if (selector == null) {
            if (direction == null) {
                swipeUp()
            } else {
                // A null duration keeps the 100 ms default of swipeWithDuration.
                swipeWithDuration(null, direction, null)
            }
            return
        }
        val target = waiter.find(
            { findOrigin(selector, it) },
            "Scroll origin selector is not visible: ${ViewFinder.describe(selector)}",
        )
        // Unlike swipeWithDuration, this path widens the swipe through buildSwipe, so it spans at
        // least the middle 70% of the screen.
        val (width, height) = adb.getScreenSize()
        // A null direction means UP.
        val effectiveDirection = direction ?: ScrollDirection.UP
        swipe(
            buildSwipe(target.centerX, target.centerY, width, height, effectiveDirection),
            duration = "100",
        )
    }

    /**
     * Swipes for duration ms (100 when null) in the finger direction (UP when null). Without a
     * selector it runs between the screen's middle and edge lines; otherwise it runs from the
     * element's clamped centre to the 5% or 95% line. For example, on width 1080, RIGHT from x 200
     * ends at 1026.
     */
    fun swipeWithDuration(selector: Selector?, direction: ScrollDirection?, duration: Long?) {
        val (width, height) = adb.getScreenSize()
        val durationMs = duration ?: 100L
        val effectiveDirection = direction ?: ScrollDirection.UP

        if (selector == null) {
            swipeFromEdge(width, height, effectiveDirection, durationMs.toString())
            return
        }

        val target = waiter.find(
            { findStart(selector, it) },
            "Swipe origin selector is not visible: ${ViewFinder.describe(selector)}",
        )
        // The start is clamped onto the screen so an element that reaches past the edge still
        // yields a valid start point.
        val x = target.centerX.coerceIn(0, width - 1)
        val y = target.centerY.coerceIn(0, height - 1)
        // The end points keep one pixel off the edge. For example, height 2000 gives topY 100 and
        // bottomY 1900.
        val topY = (height * 5 / 100).coerceAtLeast(1)
        val bottomY = (height * 95 / 100).coerceAtMost(height - 1)
        val leftX = (width * 5 / 100).coerceAtLeast(1)
        val rightX = (width * 95 / 100).coerceAtMost(width - 1)

        // Only the end depends on the direction; the start stays at the element, so the swipe's
        // length varies with where the element sits.
        val coords = when (effectiveDirection) {
            ScrollDirection.UP -> SwipeCoordinates(x, y, x, topY)
            ScrollDirection.DOWN -> SwipeCoordinates(x, y, x, bottomY)
            ScrollDirection.LEFT -> SwipeCoordinates(x, y, leftX, y)
            ScrollDirection.RIGHT -> SwipeCoordinates(x, y, rightX, y)
        }
        swipe(coords, durationMs.toString())
    }

    /**
     * Swipes across swipeFraction of the screen size, centred on the element's centre or on the
     * screen's, at the duration the speed word names.
     */
    fun swipeFraction(
        selector: Selector?,
        direction: ScrollDirection?,
        speed: String?,
        fraction: Double?,
    ) {
        val (width, height) = adb.getScreenSize()
        // Speed is matched case-insensitively, and null or any other word gives 100 ms.
        val durationMs = when (speed?.lowercase()) {
            "slow" -> "800"
            "fast" -> "10"
            else -> "100"
        }
        // Defaults to 0.6 and is clamped to 0.1..0.95. Half the distance lies on each side of the
        // center.
        val swipeFraction = (fraction ?: 0.6).coerceIn(0.1, 0.95)
        val (centerX, centerY) = if (selector != null) {
            val target = waiter.find(
                { findTarget(selector, it) },
                "Scroll origin selector is not visible: ${ViewFinder.describe(selector)}",
            )
            target.centerX to target.centerY
        } else {
            width / 2 to height / 2
        }

        // For example, height 2000 and fraction 0.6 give a distance of 600, so UP from a center at
        // 1000 runs from 1600 to 400. Near an edge the clamped end shortens the swipe.
        val horizontalDistance = (width * swipeFraction / 2).toInt()
        val verticalDistance = (height * swipeFraction / 2).toInt()
        val effectiveDirection = direction ?: ScrollDirection.UP

        // Each end is clamped separately, so one half can be cut off while the other keeps its
        // full length; for example, UP from centre y 300 on height 2000 at fraction 0.6 runs from
        // 900 to 0.
        val coords = when (effectiveDirection) {
            ScrollDirection.UP -> SwipeCoordinates(
                centerX, (centerY + verticalDistance).coerceAtMost(height - 1),
                centerX, (centerY - verticalDistance).coerceAtLeast(0),
            )
            ScrollDirection.DOWN -> SwipeCoordinates(
                centerX, (centerY - verticalDistance).coerceAtLeast(0),
                centerX, (centerY + verticalDistance).coerceAtMost(height - 1),
            )
            ScrollDirection.LEFT -> SwipeCoordinates(
                (centerX + horizontalDistance).coerceAtMost(width - 1), centerY,
                (centerX - horizontalDistance).coerceAtLeast(0), centerY,
            )
            ScrollDirection.RIGHT -> SwipeCoordinates(
                (centerX - horizontalDistance).coerceAtLeast(0), centerY,
                (centerX + horizontalDistance).coerceAtMost(width - 1), centerY,
            )
        }
        swipe(coords, durationMs)
    }

    /**
     * DOWN starts at 75% and ends at 95% of height, so it is shorter than UP, which runs from 90%
     * to 10%.
     */
    private fun swipeFromEdge(width: Int, height: Int, direction: ScrollDirection, duration: String) {
        // centerY is used only by the horizontal swipes; for example, LEFT on width 1080 runs from
        // 972 to 108.
        val centerX = (width / 2).toString()
        val centerY = (height / 2).toString()
        val topY = (height * 75 / 100).toString()
        val edgeTopY = (height * 10 / 100).toString()
        val bottomY = (height * 90 / 100).toString()
        val edgeBottomY = (height * 95 / 100).toString()
        val leftX = (width * 10 / 100).toString()
        val rightX = (width * 90 / 100).toString()
        when (direction) {
            ScrollDirection.UP ->
                runner.runCommand(
                    arrayOf("swipe", centerX, bottomY, centerX, edgeTopY, duration),
                )
            ScrollDirection.DOWN ->
                runner.runCommand(
                    arrayOf("swipe", centerX, topY, centerX, edgeBottomY, duration),
                )
            ScrollDirection.LEFT ->
                runner.runCommand(
                    arrayOf("swipe", rightX, centerY, leftX, centerY, duration),
                )
            ScrollDirection.RIGHT ->
                runner.runCommand(
                    arrayOf("swipe", leftX, centerY, rightX, centerY, duration),
                )
        }
    }

    /**
     * The span shrinks from 35% to 8% of the shorter side, bringing the fingers together.
     */
    fun pinchIn() {
        pinch("pinchIn", 35, 8)
    }

    /**
     * The reverse of pinchIn: the span grows from 8% to 35% of the shorter side.
     */
    fun pinchOut() {
        pinch("pinchOut", 8, 35)
    }

    /**
     * Radii are percentages of the shorter side. For example, a 1080x2400 screen gives pinchIn
     * radii of 378 then 86.
     */
    private fun pinch(name: String, startPercent: Int, endPercent: Int) {
        val (width, height) = adb.getScreenSize()
        val radiusBase = minOf(width, height)
        // Every pinch is centred on the screen and lasts 250 ms.
        runner.pinch(
            tool = name,
            atClientX = width / 2,
            atClientY = height / 2,
            fromSpan = radiusBase * startPercent / 100,
            toSpan = radiusBase * endPercent / 100,
            durationMs = 250,
        )
    }

    /**
     * Arguments go to the runner in the order start x, start y, end x, end y, duration.
     */
    internal fun swipe(coords: SwipeCoordinates, duration: String) {
        runner.runCommand(
            arrayOf(
                "swipe",
                coords.startX.toString(), coords.startY.toString(),
                coords.endX.toString(), coords.endY.toString(), duration,
            ),
        )
    }

    /**
     * The start is pushed out to at least the 85% or 15% line on the side opposite the direction,
     * so the swipe spans at least the middle 70%. For example, UP on height 2000 with y 500 runs
     * from 1700 to 300.
     */
    internal fun buildSwipe(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        direction: ScrollDirection,
    ): SwipeCoordinates {
        // Clamping first keeps an element centre that lies off the screen from giving a start
        // point outside it.
        val clampedX = x.coerceIn(0, width - 1)
        val clampedY = y.coerceIn(0, height - 1)
        val leftX = (width * 15 / 100).coerceAtLeast(1)
        val rightX = (width * 85 / 100).coerceAtMost(width - 1)
        val topY = (height * 15 / 100).coerceAtLeast(1)
        val bottomY = (height * 85 / 100).coerceAtMost(height - 1)
        return when (direction) {
            ScrollDirection.UP -> SwipeCoordinates(clampedX, maxOf(clampedY, bottomY), clampedX, topY)
            // For DOWN the start is pulled up to the 15% line unless the element sits above it;
            // for example, y 1500 on height 2000 starts at 300 and ends at 1700.
            ScrollDirection.DOWN -> SwipeCoordinates(clampedX, minOf(clampedY, topY), clampedX, bottomY)
            ScrollDirection.LEFT -> SwipeCoordinates(maxOf(clampedX, rightX), clampedY, leftX, clampedY)
            ScrollDirection.RIGHT -> SwipeCoordinates(minOf(clampedX, leftX), clampedY, rightX, clampedY)
        }
    }

    /**
     * The three finders are the same lookup: each passes the selector to ViewFinder.findBounds for
     * the tree the waiter supplies, and null means no match with bounds yet.
     */
    private fun findOrigin(selector: Selector, nodes: NodeTree): Bounds? =
        ViewFinder.findBounds(nodes, selector)

    private fun findTarget(selector: Selector, nodes: NodeTree): Bounds? =
        ViewFinder.findBounds(nodes, selector)

    private fun findStart(selector: Selector, nodes: NodeTree): Bounds? =
        ViewFinder.findBounds(nodes, selector)
}
