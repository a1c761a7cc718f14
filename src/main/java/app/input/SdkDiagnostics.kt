/*
 * Logs messages explaining why the in-app SDK could not read a screen, one note per kind.
 * Truncation, missing-tree and read-failure notes are each gated by their own volatile flag.
 * Unreadable-source notes are gated per source by membership in a set changed under that set's
 * lock. For those, the explanation is worked out by querying the driver's status and, only when
 * the service is declared but not connected, the device's enabled accessibility services through
 * the shell.
 */
package app.input

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Logs, once each, why the in-app SDK could not read a screen. */
internal class SdkDiagnostics(
    private val shell: AdbExecutor,
    private val driver: DeviceSource,
    private val logger: (String) -> Unit,
) {

    /**
     * description is inserted into the logged sentence, e.g. "can't read WebView pages itself".
     */
    enum class UnreadableSource(val description: String) {
        WEB_PAGES("WebView pages"),
        OTHER_APP_WINDOWS("other apps' windows"),
    }

    // Each notice fires at most once. The set is guarded by its own lock; the
    // flags are volatile and read unlocked.
    private val reportedSources = HashSet<UnreadableSource>()

    @Volatile
    private var readFailureNoted = false

    @Volatile
    private var truncationNoted = false

    @Volatile
    private var noNodeTreeNoted = false

    fun noteTruncated(message: String) {
        if (truncationNoted) return
        truncationNoted = true
        logger(
            "in-app SDK cut the view hierarchy short ($message); absence checks " +
                "on such screens use one uiautomator dump",
        )
    }

    fun noteNoNodeTree(attempts: Int, autoFallback: Boolean) {
        if (noNodeTreeNoted) return
        noNodeTreeNoted = true
        val outcome = if (autoFallback) {
            "reading it with uiautomator dump instead"
        } else {
            "Auto fallback is off, so it isn't read"
        }
        logger(
            "in-app SDK: a WebView page still has no node tree after $attempts " +
                "reads (its accessibility provider stays null); $outcome",
        )
    }

    fun noteReadFailure(error: Throwable) {
        if (readFailureNoted) return
        readFailureNoted = true
        // Falls back to the exception's simple class name when it has no message.
        val detail = error.message ?: error.javaClass.simpleName
        logger(
            "in-app SDK's read of another app's window failed ($detail); the " +
                "wait reads again",
        )
    }

    fun noteUnreadable(source: UnreadableSource, autoFallback: Boolean) {
        val outcome = synchronized(reportedSources) {
            // add returns false for a source already reported, and this return leaves
            // noteUnreadable itself without logging.
            if (!reportedSources.add(source)) return
            if (autoFallback) {
                "reading them with uiautomator dump instead (about 2 s a read)"
            } else {
                "Auto fallback is off, so they aren't read"
            }
        }
        // The explanation and logging run after the lock is released, so the driver and shell
        // calls never hold it.
        logger(
            "in-app SDK can't read ${source.description} itself: " +
                "${explainUnavailable(source)}; $outcome",
        )
    }

    private fun explainUnavailable(source: UnreadableSource): String {
        // A thrown call or a status that is not a JSON object both end here.
        val status = runCatching { driver.fetchStatus() as? JsonObject }.getOrNull()
            ?: return "its status call failed"
        val apiLevel = status.scalar("apiLevel")?.toIntOrNull()
        // Checks run in order: API level, declared service, connection, then the secure setting;
        // each earlier answer stops the rest.
        if (!AccessibilityServiceController.isApi34OrLater(apiLevel)) {
            return if (source == UnreadableSource.WEB_PAGES) {
                "in-process page reads need Android 14 (API 34), device is API $apiLevel"
            } else {
                "the driver turns its accessibility service on from Android 14 (API 34) only, device is API $apiLevel"
            }
        }
        // A missing or non-primitive a11yService key counts as an undeclared service.
        val service = status.scalar("a11yService")
            ?: return "the app doesn't declare the SDK's accessibility service (debug manifest)"
        // Only the exact string "true" counts as connected.
        val connected = status.scalar("a11yConnected") == "true"
        if (connected) {
            return if (source == UnreadableSource.WEB_PAGES) {
                "its in-process page read failed (app logcat, tag DsWebViewContent)"
            } else {
                "its accessibility service is connected but returned nothing"
            }
        }
        // A shell failure yields an empty string, which is what parseServiceList then receives.
        val enabled = runCatching {
            shell.runOrEmpty(
                3000,
                "settings",
                "get",
                "secure",
                "enabled_accessibility_services",
            )
        }.getOrDefault("")
        return if (service in AccessibilityServiceController.parseServiceList(enabled)) {
            "its accessibility service is turned on but not connected to the app"
        } else {
            "its accessibility service isn't turned on (the device refused or reset the setting)"
        }
    }

    /**
     * Null for a missing key, a nested value or a JSON null.
     */
    private fun JsonObject.scalar(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
