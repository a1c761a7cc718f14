/*
 * Captures one SDK connection snapshot and renders it two ways: short "[diag]" lines for a log,
 * and a full text report. The snapshot holds the trigger, capture time, target app pids, forwards,
 * listening entries, logcat text and connection events. A null list or logcat means it couldn't be
 * read and prints "unreadable", while an empty list prints "none". writeReport writes the full
 * text once under a lock and caches the resulting path, so repeated callers share one file.
 */
package app.input

import java.io.File
import java.time.ZoneId

class SdkConnectionReport internal constructor(
    private val trigger: String,
    val capturedAt: Long,
    private val targetApp: String?,
    private val pids: List<String>?,
    private val forwards: List<String>?,
    private val listening: List<String>?,
    private val logcat: String?,
    private val connectionEvents: List<String>,
    private val zone: ZoneId
) {
    /**
     * Guarded by the lock on this instance and set before the write is attempted, so a failed
     * write is never retried and later calls return null.
     */
    private var written = false
    private var reportPath: String? = null

    fun diagnosticLines(displayDir: String?): List<String> {
        val lines = mutableListOf<String>()
        val appState = when {
            targetApp == null -> "no target app"
            // Null pids means pidof couldn't be read, while an empty list means the app isn't
            // running.
            pids == null -> "pidof $targetApp unreadable"
            pids.isEmpty() -> "$targetApp not running"
            else -> "$targetApp pid ${pids.joinToString(",")}"
        }
        lines.add(
            "[diag] SDK connection snapshot ($trigger, ${TimeFormatter.formatTime(capturedAt, zone)}): " +
                "$appState; forwards ${describeList(forwards)}; listening ${describeList(listening)}"
        )
        if (connectionEvents.isNotEmpty()) {
            // Only the last six events are shown, joined by "; ".
            lines.add("[diag] SDK connection events: ${connectionEvents.takeLast(6).joinToString("; ")}")
        }
        // Null when logcat couldn't be read; blank lines are dropped before counting or filtering.
        val logcatLines = logcat?.lines()?.filter { it.isNotBlank() }
        when {
            logcatLines == null -> lines.add("[diag] SDK logcat: unreadable")
            // With a display directory, only the line count is logged and the line names that
            // directory for the full snapshot.
            displayDir != null -> lines.add("[diag] SDK logcat: ${logcatLines.size} lines, full snapshot in $displayDir")
            else -> {
                // Otherwise keeps lines containing either SDK tag and logs only the last three,
                // each trimmed and cut to 200 characters.
                val sdkLines = logcatLines.filter { line -> SDK_TAGS.any { line.contains(it) } }
                for (line in sdkLines.takeLast(3)) {
                    lines.add("[diag] SDK log: ${line.trim().take(200)}")
                }
            }
        }
        return lines
    }

    fun toReportText(): String {
        val sb = StringBuilder()
        sb.append("Trigger: ").append(trigger).append('\n')
        sb.append("Captured: ").append(TimeFormatter.formatTime(capturedAt, zone))
            .append(" (epoch ms ").append(capturedAt).append(')').append('\n')
        val appName = targetApp ?: "none"
        // Pids ["12","34"] give "12,34", an empty list gives "none (not running)" and null gives
        // "unreadable".
        val pidText = pids?.joinToString(",")?.ifEmpty { "none (not running)" } ?: "unreadable"
        sb.append("App: ").append(appName).append(", pids ").append(pidText).append('\n')
        sb.append("Forwards: ").append(describeList(forwards)).append('\n')
        sb.append("Listening: ").append(describeList(listening)).append('\n')
        sb.append("Connection events:").append('\n')
        val events = connectionEvents.ifEmpty { listOf("none") }
        for (event in events) {
            sb.append("  ").append(event).append('\n')
        }
        // The header lists the filters, e.g. "DsInstrumentation:* DsSdkPort:* ActivityManager:I
        // AndroidRuntime:E".
        sb.append("Logcat (").append(LOGCAT_FILTERS.joinToString(" ")).append("):").append('\n')
        sb.append(logcat ?: "unreadable")
        return sb.toString()
    }

    /**
     * Writes the full report to a file under [dir] and returns its display path, or null when no
     * file could be written. Only the first call writes; later calls return the path it produced.
     */
    fun writeReport(dir: File, displayDir: String?): String? {
        synchronized(this) {
            if (!written) {
                written = true
                // Null when the directory or all five file names fail; a file created but not
                // written is deleted so no empty report is left.
                reportPath = createReportFile(dir)?.let { file ->
                    if (runCatching { file.writeText(toReportText()) }.isSuccess) {
                        // For example, display directory "logs" and file sdk-connection-2.txt give
                        // "logs/sdk-connection-2.txt".
                        if (displayDir != null) "$displayDir/${file.name}" else file.path
                    } else {
                        runCatching { file.delete() }
                        null
                    }
                }
            }
            return reportPath
        }
    }

    // Creates the first free numbered report file under the directory, trying five names;
    // null when none could be created.
    private fun createReportFile(dir: File): File? =
        runCatching { dir.mkdirs() }
            .mapCatching {
                (1..5).asSequence().map { n -> reportFileFor(dir, n) }.first { it.createNewFile() }
            }
            .getOrNull()

    private fun describeList(list: List<String>?): String = when {
        list == null -> "unreadable"
        list.isEmpty() -> "none"
        else -> list.joinToString(", ")
    }

    companion object {
        val SDK_TAGS = listOf("DsInstrumentation", "DsSdkPort")
        /**
         * Logcat filter specs: every priority for each SDK tag, plus ActivityManager at info and
         * AndroidRuntime at error.
         */
        val LOGCAT_FILTERS: List<String> = SDK_TAGS.map { "$it:*" } + listOf("ActivityManager:I", "AndroidRuntime:E")

        /** Numbered report file name; the first one keeps the plain name. */
        private fun reportFileFor(dir: File, attempt: Int): File =
            File(dir, if (attempt == 1) "sdk-connection.txt" else "sdk-connection-$attempt.txt")
    }
}
