package ge.devtool.app.util

/** Where the program's child processes get their executable and their environment. */
object ProcessRunner {
    /** The executable to start for [command]; [ProcessBuilder] looks a bare name up on PATH. */
    fun resolveCommand(command: String): String = command

    /** Sets up [pb] before it starts; returns it so calls can chain. */
    fun configure(pb: ProcessBuilder): ProcessBuilder = pb
}
