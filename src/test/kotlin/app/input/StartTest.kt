package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Runs the start in a child JVM with the fake adb first on PATH and its state in [state], [input] on its
 * standard input and [dir] (null: this one) as its working folder.
 */
internal fun runStart(state: File, vararg args: String, input: String = "", dir: File? = null): Pair<Int, String> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val pb = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "app.input.MainKt") + args)
        .redirectErrorStream(true).directory(dir)
    pb.environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
    pb.environment()["ADB_STUB_HOME"] = state.path
    val process = pb.start()
    process.outputStream.use { it.write(input.toByteArray()) }
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    return process.waitFor() to out
}

class StartTest {
    @Test
    fun devicesListsTheStandInsDeviceWithItsState() {
        val state = Files.createTempDirectory("adb-stub").toFile()
        try {
            assertEquals(0 to "emulator-5554\tdevice\n", runStart(state, "devices"))
            val deviceFile = File(state, "device.json")
            val device = Json.parseToJsonElement(deviceFile.readText()).jsonObject
            deviceFile.writeText(JsonObject(device + ("state" to JsonPrimitive("offline"))).toString())
            assertEquals(0 to "emulator-5554\toffline\n", runStart(state, "devices"))
        } finally {
            state.deleteRecursively()
        }
    }

    @Test
    fun anUnknownCommandLineFromInputPrintsUsageAndFails() {
        val out = ByteArrayOutputStream()
        val code = start(listOf("--serial", "x"), "\n'no such' command\n".reader().buffered(), PrintStream(out))
        assertEquals(2, code)
        assertTrue(out.toString().startsWith("unknown command: no such\nusage:"), out.toString())
    }
}
