package ge.devtool.app.util

/** The result of one finished process: its exit code and its stdout and stderr as text. */
data class ProcessOutput(val exitCode: Int, val stdout: String, val stderr: String) {
    /** The non-blank streams joined by a newline, for error messages. */
    val combinedOutput: String get() = listOf(stdout, stderr).filter { it.isNotBlank() }.joinToString("\n")
}
