package app.input

/**
 * Handles a window that intercepted a tap (see [Interception]) while the session's dialog guard
 * is on.
 */
interface TapInterceptor {
    /** Appended to the notice that announces the interception, naming how it is handled. */
    val leadingNotice: String

    /** Deals with [tappedElement] in place of the tap; returns a line for the user, or null. */
    fun interceptTap(tappedElement: Interception): String?

    /** Why the tap still failed after [interceptTap] handled [tappedElement]. */
    fun failureMessage(tappedElement: Interception): String
}
