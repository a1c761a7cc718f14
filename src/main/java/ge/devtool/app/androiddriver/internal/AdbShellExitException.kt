package ge.devtool.app.androiddriver.internal

/**
 * Thrown when an `adb shell` command exits non-zero. Carries the exit
 * code and the captured output.
 */
internal class AdbShellExitException(
    val exitCode: Int,
    command: String,
    val output: String,
) : RuntimeException(
    "adb shell exited $exitCode running: $command" +
        output.trim().takeIf { it.isNotEmpty() }?.let { "\n$it" }.orEmpty(),
)
