package app.input

import ge.devtool.app.storage.AppLogger

/**
 * Closes a blocking dialog by pressing Back instead of tapping it. A dialog
 * that isn't cancelable survives the press, and the failure message says so.
 */
class BackDialogCloser(private val onClose: () -> Unit) : TapInterceptor {
    override val leadingNotice: String = " (Back)"

    /**
     * Dismisses [tappedElement] with a Back press instead of a tap.
     */
    override fun interceptTap(tappedElement: Interception): String? {
        AppLogger.i("BackDialogCloser", "pressing Back: '${tappedElement.interceptedBy}' intercepted a tap")
        // Back is pressed through onClose in place of the tap.
        onClose()
        return null
    }

    /**
     * cancelable is nullable, and only an explicit false adds the note. An unknown value gives the
     * plain message.
     */
    override fun failureMessage(tappedElement: Interception): String = "Back didn't close it" +
        if (tappedElement.cancelable == false) " (the dialog isn't cancelable)" else ""
}
