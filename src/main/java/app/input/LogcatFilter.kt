package app.input

/**
 * Shared logcat filtering.
 *
 * A line is kept when its TAG is an SDK tag ([SdkConnectionReport.SDK_TAGS], its PID is known to belong
 * to the target process, or its tag is ActivityManager with the target package mentioned.
 *
 * Redaction masks data-bearing params (dat=/data=) and URL-style query strings (after a
 * scheme://). Applied to every returned line.
 */
object LogcatFilter {

    // Matches lines from `logcat -v threadtime` output: date, time, pid, tid, priority, tag:
    private val logcatLinePattern = Regex("""^\S+\s+\S+\s+(\d+)\s+\d+\s+[VDIWEFA]\s+(.*?)\s*:\s?.*$""")
    /**
     * The name stops at the first character that is not a word character or a dot. For example,
     * "Start proc 1234:com.example/u0a5" gives PID 1234 and "com.example".
     */
    private val startProcPattern = Regex("""Start proc (\d+):([\w.]+)""")

    // Data-bearing params (dat=/data=) are redacted blanket. URL-style query strings are a
    // single whitespace-delimited token after a scheme://.
    private val dataParamPattern = Regex("""\b(dat|data)=[^\s}]+""")
    private val urlQueryPattern = Regex("""(\b[a-zA-Z][\w+.-]*://[^\s?#}]*)\?[^\s}]*""")

    /**
     * Filters [rawLogcat] to SDK-tag, target-PID and matching ActivityManager lines. Returns a
     * human-readable sentinel when nothing survives from non-blank input, otherwise the kept
     * lines, each redacted and capped to 400 chars, with the total capped at 64 KB keeping the
     * NEWEST lines on overflow.
     *
     * [knownPids] seed the target PIDs; when [packageName] is given, PIDs from its
     * `Start proc` lines are added.
     */
    fun filterLogcat(
        rawLogcat: String,
        packageName: String?,
        knownPids: Collection<String>,
    ): String {
        val lines = rawLogcat.lines()
        val targetPids = knownPids.toMutableSet()

        // PIDs are collected from all lines before filtering, so that PID's lines are kept even
        // when they appear before its Start proc line.
        if (packageName != null) {
            lines.forEach { line ->
                val m = startProcPattern.find(line)
                if (m != null && m.groupValues[2] == packageName) targetPids.add(m.groupValues[1])
            }
        }

        val matched = lines.filter { line ->
            val m = logcatLinePattern.find(line) ?: return@filter false
            val pid = m.groupValues[1]
            val tag = m.groupValues[2]

            tag in SdkConnectionReport.SDK_TAGS ||
                pid in targetPids ||
                (tag == "ActivityManager" && packageName != null && line.contains(packageName))
        }.map { redact(it).take(LOGCAT_LINE_CAP) }

        // Only non-blank input gets the sentinel. Blank input returns an empty string.
        if (matched.isEmpty() && rawLogcat.isNotBlank()) return "(no matching lines)"

        return truncateFromStart(matched.joinToString("\n"), LOGCAT_CHAR_CAP)
    }

    /** Masks data-bearing query params (intent data + URL-style query strings). */
    fun redact(line: String): String =
        line.replace(dataParamPattern, "$1=<redacted>")
            .replace(urlQueryPattern, "$1?<redacted>")

    // Caps any single rendered logcat line.
    private const val LOGCAT_LINE_CAP = 400

    // Upper bound on the total rendered logcat text.
    private const val LOGCAT_CHAR_CAP = 64 * 1024

    // Drops the beginning of the text (at a whole-line boundary) when it exceeds [maxChars], so the
    // kept lines are the most recent ones.
    private fun truncateFromStart(text: String, maxChars: Int): String {
        if (text.length <= maxChars) return text
        // The search starts maxChars before the end, so the result is at most maxChars and begins
        // on a whole line. For example, with 70000 chars and a 65536 cap, the search starts at
        // 4464. If that window holds no newline, the result is empty.
        val cut = text.indexOf('\n', text.length - maxChars)
        return if (cut < 0) "" else text.substring(cut + 1)
    }
}
