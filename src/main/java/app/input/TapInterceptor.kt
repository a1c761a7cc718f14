package app.input

/**
 * Handles a window that intercepted a tap (see [Interception]) while the session's dialog guard
 * is on.
 */
interface TapInterceptor {
    /** Appended to the notice that announces the interception, naming how it is handled. */
    val noticeSuffix: String

    /** Deals with [interception] in place of the tap; returns a line for the user, or null. */
    fun interceptTap(interception: Interception): String?

    /** Why the tap still failed after [interceptTap] handled [interception]. */
    fun failureMessage(interception: Interception): String
}
