/*
 * Wraps one blocking wait on the SDK for the expected foreground app and turns a timeout into a
 * driver exception. Instances come only from create.
 */
package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException

/**
 * Attaches the session to the in-app SDK after a launch: waits until the SDK answers with the
 * session's app ([SdkSession.sessionName]; any app when there is no session) in front.
 */
internal class AttachService private constructor(
    private val source: DeviceSource,
    private val listener: SdkSession?,
    private val maxWaitMillis: Long,
) {
    /** Returns once attached; throws when the SDK didn't answer within the wait. */
    fun attach() {
        val app = listener?.sessionName
        // With no session, expectedPackage is null and any app in front counts. The message reads
        // "the in-app SDK of <package> didn't answer…" when there is a session and leaves out " of
        // …" when there isn't.
        if (!source.awaitForegroundPackage(maxWaitMillis, expectedPackage = app)) {
            throw DevtoolAndroidDriverException(
                "the in-app SDK${app?.let { " of $it" }.orEmpty()} didn't answer with its app in front within $maxWaitMillis ms",
            )
        }
    }

    companion object {
        fun create(source: DeviceSource, listener: SdkSession?, maxWaitMillis: Long): AttachService =
            AttachService(source, listener, maxWaitMillis)
    }
}
