package ge.devtool.app.androiddriver

/**
 * Thrown when an `adb` command exits non-zero. Keeps the exit code and the
 * captured output.
 */
public class AdbCommandException(
    private val exitCode: Int,
    command: String,
    public val output: String,
) : RuntimeException("adb $command exited $exitCode" + output.trim().let { if (it.isEmpty()) "" else ": $it" })
