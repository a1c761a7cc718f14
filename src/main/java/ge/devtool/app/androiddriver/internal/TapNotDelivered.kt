package ge.devtool.app.androiddriver.internal

/**
 * The element was gone from the tap point when the in-app SDK checked right
 * before the touch, so nothing was tapped.
 */
internal class TapNotDelivered(x: Int, y: Int) : RuntimeException(
    "the element was gone from ($x, $y) when the in-app SDK checked right " +
        "before the touch; nothing was tapped",
)
