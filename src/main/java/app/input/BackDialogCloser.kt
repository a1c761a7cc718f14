package app.input

import ge.devtool.app.storage.AppLogger

/**
 * Closes a blocking dialog by pressing Back instead of tapping it. A dialog
 * that isn't cancelable survives the press, and the failure message says so.
 */
class BackDialogCloser(private val pressBack: () -> Unit) : TapInterceptor {
    override val noticeSuffix: String = " (Back)"

    /**
     * Dismisses [interception] with a Back press instead of a tap.
     */
    override fun interceptTap(interception: Interception): String? {
        AppLogger.i("BackDialogCloser", "pressing Back: '${interception.interceptedBy}' intercepted a tap")
        // Back is pressed through pressBack in place of the tap.
        pressBack()
        return null
    }

    /**
     * cancelable is nullable, and only an explicit false adds the note. An unknown value gives the
     * plain message.
     */
    override fun failureMessage(interception: Interception): String = "Back didn't close it" +
        if (interception.cancelable == false) " (the dialog isn't cancelable)" else ""
}
