package app.input

/**
 * Hears from the session's reset task ([TaskRunner]): [onIdle] when a wait for the app ended, and
 * [isDialogOpen] when a tap asks whether a system dialog (a biometric prompt) is open over the app.
 */
interface ResetTaskListener {
    /** A wait for the app to settle (or a fixed wait) has ended. */
    fun onIdle() {}

    /** Whether [tree], the screen now, shows a dialog over the app. */
    fun isDialogOpen(tree: NodeTree): Boolean = false
}
