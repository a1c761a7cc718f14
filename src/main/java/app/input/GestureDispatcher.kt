/*
 * Routes tap, swipe, drag, pinch and scroll requests to collaborators that it builds once in its
 * constructor from the shared ADB executor, view service, input runner and event recorder. Point
 * targets become absolute coordinates and go straight to the input runner as "tap" or "swipe"
 * commands. Selector targets go through TapExecutor, which resolves the element and taps or
 * presses its bounds. Scrolling goes through ElementScroller, which gets a driver-backed
 * ScrollPerformer and idle waiting only when a driver is present.
 */
package app.input

import ge.devtool.app.androiddriver.internal.TapNotDelivered

/**
 * Facade composing focused input collaborators for the public input surface.
 */
class GestureDispatcher(
    adb: AdbExecutor,
    hierarchyFetcher: AppStateManager,
    private val view: AppLifecycleService,
    private val input: CommandRunner,
    driver: DeviceSource?,
    private val state: EventRecorder,
    private val delay: (Long) -> Unit,
    idleTimeoutMs: Long,
    searchSession: SearchSession?,
    waitService: WaitService,
    flags: SessionFlags,
    tapInterceptor: TapInterceptor,
    timeProvider: () -> Long,
) {
    /**
     * The same instance serves point taps, point swipes and the drag runner, so all three turn
     * target coordinates into screen positions the same way.
     */
    private val coordinates = TapCoordinates(adb, view)

    private val tapper = TapExecutor(
        hierarchyFetcher = hierarchyFetcher,
        view = view,
        input = input,
        driver = driver,
        state = state,
        delay = delay,
        searchSession = searchSession,
        waitService = waitService,
        flags = flags,
        tapInterceptor = tapInterceptor,
    )

    private val pointerController = SwipeGestures(adb, view, input)

    private val dragger = GestureRunner(hierarchyFetcher, input, driver, state, coordinates)

    /**
     * With no driver, waitRangeFn is null. A settle timeout is recorded as the
     * "scrollSettleTimeout" event.
     */
    private val settleWaiter = IdleWaiter(
        waitRangeFn = driver?.let { d -> { min, max -> d.getIdleResult(min, max) } },
        delay = delay,
        idleTimeoutMs = idleTimeoutMs,
        onTimeout = { state.events.record("scrollSettleTimeout") },
    )

    /**
     * With no driver, scrollStrategy is null. fallbackActive is a lambda, so the search session's
     * fallback is checked at each call rather than fixed here.
     */
    private val elementScroller = ElementScroller(
        adb = adb,
        nodeSource = hierarchyFetcher,
        gestures = pointerController,
        idleWaiter = settleWaiter,
        recorder = state,
        scrollStrategy = driver?.let { d ->
            ScrollPerformer(
                scrollInvoker = { method, params -> d.call(method, params) },
                readState = state,
                fallbackActive = { searchSession?.activeFallback() != null },
            )
        },
        clock = timeProvider,
    )

    // --- Tap ---

    fun perform(target: TapTarget) {
        performInternal(target, timeoutMs = null, offset = null, quick = false)
    }

    fun performWithOffset(
        target: TapTarget,
        timeoutMs: Long?,
        offset: TapOffset?,
    ) {
        performInternal(target, timeoutMs = timeoutMs, offset = offset, quick = false)
    }

    fun performInternal(
        target: TapTarget,
        timeoutMs: Long?,
        offset: TapOffset?,
        quick: Boolean,
    ) {
        when (target) {
            is PointTarget -> {
                // The offset is added after resolution, and a null offset adds 0. For example, if
                // the resolved x is 540 and offset.dx is -20, the tap lands at x 520.
                val absX =
                    coordinates.resolveX(target.x).toInt() + (offset?.dx ?: 0)
                val absY =
                    coordinates.resolveY(target.y).toInt() + (offset?.dy ?: 0)
                // Point taps are timed under "tapMs". Selector taps take their own path through
                // the tapper.
                state.events.measureBlocking("tapMs") {
                    input.runCommand(
                        arrayOf("tap", absX.toString(), absY.toString()),
                        quick = quick,
                    )
                }
            }
            is SelectorTarget -> {
                tapper.tap(target.selector, timeoutMs, offset, quick)
            }
        }
    }

    fun longPress(selector: Selector) {
        tapper.tap(selector, timeoutMs = null, offset = null, quick = false, longPress = true)
    }

    fun performRepeated(
        target: TapTarget,
        count: Int,
        timeoutMs: Long?,
        offset: TapOffset?,
        quick: Boolean,
    ) {
        // A count of zero or below still gives one tap.
        val tapCount = count.coerceAtLeast(1)
        // Point targets and single taps re-run the whole tap each time. Only repeated selector
        // taps resolve the element once and reuse its position.
        if (tapCount == 1 || target !is SelectorTarget) {
            repeat(tapCount) {
                performInternal(target, timeoutMs, offset, quick)
            }
            return
        }

        val selector = target.selector

        // The refiner supplies the timeout actually used. resolveAndTap returns the resolved
        // target, so its bounds can drive the later taps.
        val first =
            tapper.refiner().tap(
                selector,
                timeoutMs,
            ) { refinedTimeoutMs ->
                resolveAndTap(
                    selector = selector,
                    offset = offset,
                    quick = quick,
                    timeoutMs = refinedTimeoutMs,
                )
            }

        // With a count of 3, this loop adds two taps at the first tap's bounds centre. The element
        // is not looked up again, even if it has moved.
        for (i in 1 until tapCount) {
            try {
                tapper.tapAt(
                    absX = first.bounds.centerX,
                    absY = first.bounds.centerY,
                    offset = offset,
                    quick = quick,
                    selector = selector,
                )
            } catch (notDelivered: TapNotDelivered) {
                // A tap that is not delivered ends the repeats early. awaitFieldFocus below still
                // runs.
                break
            }
        }

        // Runs once, after the last tap, using the first resolution's target.
        tapper.awaitFieldFocus(first, offset)
    }

    fun swipe(
        target: TapTarget,
        durationMs: Long?,
    ) {
        // A null duration becomes 1000 ms. A value of 50 becomes 100, and 20000 becomes 10000.
        val clampedMs = (durationMs ?: 1000L).coerceIn(100L, 10000L)
        when (target) {
            is PointTarget -> {
                val x = coordinates.resolveX(target.x)
                val y = coordinates.resolveY(target.y)
                // The start and end points are the same, so this is a press held in place for
                // clampedMs.
                input.runCommand(arrayOf("swipe", x, y, x, y, clampedMs.toString()))
            }
            is SelectorTarget -> {
                // A null timeout is passed in, but the refiner may hand back a refined one.
                // swipeTo handles both cases.
                tapper.refiner().tap(target.selector, timeout = null) { refinedTimeoutMs ->
                    swipeTo(target, clampedMs, refinedTimeoutMs)
                }
            }
        }
    }

    fun doubleTap(target: TapTarget) {
        if (target !is SelectorTarget) {
            perform(target)
            // Point targets get two full taps 50 ms apart, each resolved on its own.
            delay(50)
            perform(target)
            return
        }
        // The first tap returns the coordinates it hit, and the second tap reuses them without
        // resolving again.
        val (absX, absY) =
            tapper.tap(target.selector, null, null, false, false)
        delay(50)
        state.events.measureBlocking("tapMs") {
            // Unlike the first tap, the second one is quick, so the two land as a double tap.
            input.runCommand(arrayOf("tap", absX.toString(), absY.toString()), quick = true)
        }
    }

    fun drag(
        from: TapTarget,
        to: TapTarget,
        durationMs: Long?,
        dragAndDrop: Boolean,
    ) {
        dragger.swipe(from, to, durationMs, dragAndDrop)
    }

    fun swipeUp() {
        pointerController.swipeUp()
    }

    fun startGesture(
        selector: Selector?,
        dir: ScrollDirection?,
    ) {
        pointerController.swipeOnElement(selector, dir)
    }

    fun startGestureWithValue(
        selector: Selector?,
        dir: ScrollDirection?,
        unit: String?,
        value: Double?,
    ) {
        // The unit and value are passed through unchanged; SwipeGestures interprets them.
        pointerController.swipeFraction(selector, dir, unit, value)
    }

    fun startTimedGesture(
        selector: Selector?,
        dir: ScrollDirection?,
        value: Long?,
    ) {
        pointerController.swipeWithDuration(selector, dir, value)
    }

    fun startGestureAt(dir: ScrollDirection?) {
        // Without a selector or duration, SwipeGestures picks the area and duration itself.
        pointerController.swipeWithDuration(selector = null, direction = dir, duration = null)
    }

    fun scrollToElement(
        selector: Selector,
        origin: Selector?,
        direction: ScrollDirection?,
        maxScrolls: Int?,
        timeoutMs: Long?,
        speed: String?,
        durationMs: Long? = null,
    ) {
        // ElementScroller takes speed and durationMs before timeoutMs, so this call reorders the
        // arguments instead of passing them in declaration order.
        elementScroller.scrollToElement(selector, origin, direction, maxScrolls, speed, durationMs, timeoutMs)
    }

    fun awaitVisible(selector: Selector) {
        // The found bounds are thrown away. The lookup and its failure message are all that matter
        // here.
        view.find(
            { node -> ViewFinder.findBounds(node, selector) },
            "Screenshot crop selector is not visible: ${ViewFinder.describe(selector)}",
        )
    }

    fun pinchIn() {
        pointerController.pinchIn()
    }

    fun pinchOut() {
        pointerController.pinchOut()
    }

    /**
     * Used as the refiner's callback in performRepeated. It returns the resolved target so that
     * later repeats and awaitFieldFocus use the same bounds.
     */
    private fun resolveAndTap(
        selector: Selector,
        offset: TapOffset?,
        quick: Boolean,
        timeoutMs: Long?,
    ): ResolvedTapTarget {
        val first = tapper.resolve(selector, timeoutMs)
        tapper.tapAt(
            absX = first.bounds.centerX,
            absY = first.bounds.centerY,
            offset = offset,
            quick = quick,
            selector = selector,
        )
        return first
    }

    // Without a refined wait the currently visible bounds are used; otherwise the selector is resolved within it.
    private fun swipeTo(
        target: SelectorTarget,
        durationMs: Long,
        waitMs: Long?,
    ) {
        val bounds =
            if (waitMs == null) {
                view.find(
                    { node -> ViewFinder.findBounds(node, target.selector) },
                    "Selector is not visible: ${ViewFinder.describe(target.selector)}",
                    true,
                )
            } else {
                tapper.resolve(target.selector, waitMs).bounds
            }

        // The bounds from either branch are held for durationMs, which swipe has already clamped
        // to 100–10000 ms.
        tapper.pressAndHold(target.selector, bounds, durationMs)
    }
}
