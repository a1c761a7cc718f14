/*
 * Test helpers that run the fake adb script and the program itself as child processes, plus a
 * scripted shell for unit tests. The fake device's state lives in a folder passed through
 * ADB_STUB_HOME, so a StubAdb and a child started with the same folder see the same device.
 * StartTest checks the devices command against it.
 */
package app.input

import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration

/** A device shell that answers each `adb` command line from [answer] and keeps the lines it got. */
internal class ScriptedShell(private val answer: (String) -> String) : AdbShell {
    /**
     * Every argument list in the order received, joined with single spaces. The same joined line
     * is what answer is matched against.
     */
    val commands = mutableListOf<String>()

    override fun run(serial: String?, vararg arguments: String): String {
        val line = arguments.joinToString(" ")
        commands += line
        return answer(line)
    }
}

/** `stubs/adb` with its fake device's state in [home]. */
internal class StubAdb(private val home: File) : AdbShell {
    override fun run(serial: String?, vararg arguments: String) = runForOutput(serial, Timeouts.defaultTimeout, *arguments).stdout

    override fun runForOutput(serial: String?, timeout: Duration, vararg arguments: String): ProcessOutput {
        // A null serial sends the call without -s.
        val serialArgs = if (serial == null) emptyList() else listOf("-s", serial)
        val pb = ProcessBuilder(listOf(File("stubs/adb").absolutePath) + serialArgs + arguments)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        pb.environment()["ADB_STUB_HOME"] = home.path
        val process = pb.start()
        // Standard output is read to the end before waitFor, so a child with a lot of output
        // cannot stall on a full pipe. Standard error is discarded and reported as empty.
        val stdout = process.inputStream.readBytes().toString(Charsets.UTF_8)
        return ProcessOutput(process.waitFor(), stdout, "")
    }
}

/** The start in a child JVM, with `stubs/` first on PATH, the fake device's state in [state] and [dir] (null: this one) as its working folder. */
internal fun startProcess(state: File, vararg args: String, dir: File? = null): Process {
    // The child runs on the same Java and classpath as the tests.
    val java = File(System.getProperty("java.home"), "bin/java").path
    val pb = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "app.input.MainKt") + args)
        .redirectErrorStream(true).directory(dir)
    // With stubs first on PATH, the child's adb calls reach the fake script.
    pb.environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
    pb.environment()["ADB_STUB_HOME"] = state.path
    return pb.start()
}

/** Runs the start ([startProcess]) with [input] on its standard input; returns its exit code and what it printed. */
internal fun runStart(state: File, vararg args: String, input: String = "", dir: File? = null): Pair<Int, String> {
    val process = startProcess(state, *args, dir = dir)
    // Writing the input and then closing standard input gives the child end of input, so it stops
    // waiting for more commands.
    process.outputStream.use { it.write(input.toByteArray()) }
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    return process.waitFor() to out
}

class StartTest {
    @Test
    fun devicesListsTheStandInsDeviceWithItsState() {
        val state = Files.createTempDirectory("adb-stub").toFile()
        try {
            // Exactly one fake device, emulator-5554, in state device, with exit code 0.
            assertEquals(0 to "emulator-5554\tdevice\n", runStart(state, "devices"))
        } finally {
            state.deleteRecursively()
        }
    }
}
