package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException

internal class GestureRunner(
    private val screens: AppStateManager,
    private val input: CommandRunner,
    private val sdk: DeviceSource?,
    private val session: EventRecorder,
    private val coordinates: TapCoordinates,
) {
    fun swipe(source: TapTarget, target: TapTarget, durationMs: Long?, dragAndDrop: Boolean) {
        // A missing duration becomes 10 ms, and any value is clamped to 10..10,000 ms, so 50,000
        // becomes 10,000.
        val durationMillis = (durationMs ?: 10L).coerceIn(10L, 10_000L)

        // A fresh tree is fetched so both points resolve against the current screen.
        val tree = screens.fetch()

        val (fromX, fromY) = coordinates.resolve(source, tree)
        val (toX, toY) = coordinates.resolve(target, tree)

        // A drag-and-drop tries the native drag path first; fall back to `input` only when it
        // reports that it can't take the request (see tryNativeDragAndDrop). A plain swipe goes to `input`.
        if (sdk != null && dragAndDrop && tryNativeDragAndDrop(sdk, fromX, fromY, toX, toY, durationMillis)) {
            return
        }

        // The fallback passes the resolved coordinates as strings, choosing draganddrop or swipe.
        input.runCommand(
            arrayOf(
                if (dragAndDrop) "draganddrop" else "swipe",
                fromX, fromY, toX, toY, durationMillis.toString(),
            ),
        )
    }

    /**
     * Attempts the native drag-and-drop path and returns whether it handled the request.
     * Returns false (so the caller falls back to adb input) when there is no foreground
     * Activity or the daemon doesn't know the method; any other failure is rethrown.
     */
    private fun tryNativeDragAndDrop(source: DeviceSource, fromX: String, fromY: String, toX: String, toY: String, durationMillis: Long): Boolean {
        // The reset runs before every native attempt, including ones that then fall back.
        session.reset()
        return try {
            // Non-numeric coordinates become 0. durationMillis fits in Int because it was clamped
            // to at most 10,000.
            source.dragAndDrop(
                fromX.toIntOrNull() ?: 0,
                fromY.toIntOrNull() ?: 0,
                toX.toIntOrNull() ?: 0,
                toY.toIntOrNull() ?: 0,
                600,
                durationMillis.toInt(),
            )
            true
        } catch (error: DevtoolAndroidDriverException) {
            val message = error.message ?: ""
            val noForeground = message.contains("No foreground Activity", ignoreCase = true) ||
                message.contains("no foreground", ignoreCase = true)
            val unknownMethod = message.contains("Unknown method", ignoreCase = true)
            // Errors other than these two are rethrown rather than hidden by the fallback.
            if (noForeground || unknownMethod) false else throw error
        }
    }

}
