package app.input

import java.io.File

/**
 * Returns the lines of the current session once it started at or after
 * [minTimestamp], saving it under [outputDir] first when a directory is given.
 *
 * @param report The current SDK connection report, or null when there is none.
 * @param outputDir Where to save the session, or null to skip saving.
 * @param fileName Name to save the session under.
 */
class TimedFileReader(
  private val report: () -> SdkConnectionReport?,
  private val outputDir: File?,
  private val fileName: String?,
  private val minTimestamp: Long = System.currentTimeMillis(),
) {
  fun readRecent(): List<String> {
    // The default minTimestamp is construction time, so sessions started earlier are ignored and
    // yield an empty list.
    report()?.takeIf { it.capturedAt >= minTimestamp }?.let { session ->
      val savedPath = outputDir?.let { session.writeReport(it, fileName) }
      // savedPath is null when no outputDir is set.
      return session.diagnosticLines(savedPath)
    }
    return emptyList()
  }
}
