/*
 * Tests the connection to the in-app SDK through the fake adb. A started child process connects
 * and answers check, and a session refuses an SDK that reports another package. Attaching retries
 * while the app starts, and the device-side port map hands out ports and takes them back. The
 * liveness probe and the failure-text classifier sort what answers on a forwarded port into
 * SdkLivenessKind values; StatusServer plays the SDK for those probes. The logcat filter is
 * checked on a fixed sample.
 */
package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SdkConnectionTest {
    /**
     * Created per test instance, so each test starts with an empty fake device.
     */
    private val state = Files.createTempDirectory("adb-stub").toFile()
    private val adb = StubAdb(state)
    private val app = "com.example.sample"

    /** Deleting the stand-in's state ends its SDK servers and forward relays. */
    @AfterTest
    fun removeState() {
        state.deleteRecursively()
    }

    /**
     * Starts the sample app on the fake device; the tests that expect an SDK to answer call this
     * first.
     */
    private fun launchApp() = adb.run(null, "shell", "am", "start", "-n", "$app/.MainActivity")

    @Test
    fun startConnectsToTheLaunchedAppAndCheckSeesItsForwardGo() {
        launchApp()
        val process = startProcess(state, "--backend", "IN_APP_SDK", "--app", app)
        val lines = process.inputStream.bufferedReader()
        // The first line reports the connection. The check verdict follows, and the rest of its
        // report runs up to the line starting "Next:".
        assertTrue(lines.readLine().startsWith("connected to $app's in-app SDK on device port "))
        process.outputStream.write("check\n".toByteArray())
        process.outputStream.flush()
        assertEquals("OK: OK", lines.readLine())
        while (!lines.readLine().startsWith("Next:")) continue

        // adb drops the run's forward, as it does while a device is offline.
        val hostPort = adb.run("emulator-5554", "forward", "--list").trim().split(Regex("\\s+"))[1]
        adb.run("emulator-5554", "forward", "--remove", hostPort)
        process.outputStream.write("check\n".toByteArray())
        process.outputStream.close()
        // With the forward gone, check reports FORWARD_MISSING. Closing stdin then ends the run,
        // which still exits 0.
        val rest = lines.readText()
        assertEquals(0, process.waitFor())
        assertTrue(rest.startsWith("FORWARD_MISSING: "), rest)
        assertTrue("SDK liveness: FORWARD_MISSING" in rest, rest)
        // The run released its port map entry at the end.
        assertEquals("{}", adb.run(null, "shell", "cat", "/data/local/tmp/devscenario-sdk-ports.json").trim())
    }

    @Test
    fun checkOnAnAppThatDoesNotRunFindsNoSdk() {
        // check is given as an argument with no app launched. The run exits 0, the report says
        // SDK_NOT_RUNNING, and the probe found nothing listening.
        val (code, out) = runStart(state, "--app", app, "check")
        assertEquals(0, code)
        assertTrue(out.startsWith("SDK_NOT_RUNNING: "), out)
        assertTrue("SDK liveness: NOTHING_LISTENING" in out, out)
    }

    @Test
    fun anSdkThatAnswersForAnotherPackageIsRefused() {
        launchApp()
        // The host port comes from a socket bound to port 0 and closed at once, so it was free a
        // moment before. The session expects another package while the launched app's SDK listens
        // on 7755.
        val session = DriverSession(
            "emulator-5554", File(state, "cache"), adb,
            port = ServerSocket(0).use { it.localPort }, devicePort = 7755, appPackage = "com.example.other",
        )
        val error = assertFailsWith<DevtoolAndroidDriverException> { session.connect() }
        session.close()
        // The error names the package that did answer, so the mismatch shows in the message.
        assertTrue("another app's in-app SDK answered (packageName=$app" in error.message.orEmpty(), error.message)
    }

    @Test
    fun anAttachRetriedAfterStartingTheAppWaitsOutEachRound() {
        // The shell reports an activity and a pid for com.x and answers every other command with
        // an empty string.
        val shell = ScriptedShell { if ("query-activities" in it) "com.x/.MainActivity" else if ("pidof" in it) "123" else "" }
        val sink = TreeChangeSink()
        val log = DiagnosticsLog(sink, ConnectionManager("s", shell, "com.x", sink) { emptyList() }, "com.x") { emptySet() }
        val sdk = DeviceSource(URI("ws://localhost:0"))
        val start = System.currentTimeMillis()
        // The SDK comes up 300 ms after the launch; ten rounds of 100 ms outlast that.
        val attached = SdkAttachRetry({ if (System.currentTimeMillis() - start < 300) throw DevtoolAndroidDriverException("no SDK") else sdk },
            PortForward("s", shell, 0), "com.x", log, 100L).attach(1_000L) {}
        // The retry hands back the very object the connect function returned once it stopped
        // failing.
        assertSame(sdk, attached)
    }

    @Test
    fun portMapGivesEachAppAFreePortAndTakesItBack() {
        launchApp()
        val serial = "emulator-5554"
        // The running app keeps the port its SDK listens on; another app gets the next port nobody holds.
        assertEquals(7755, PortMapManager.allocate(serial, app, adb))
        assertEquals(7756, PortMapManager.allocate(serial, "com.example.other", adb))
        // Releasing the other app drops only its entry, leaving the running app at 7755 as the
        // map's sole entry.
        PortMapManager.release(serial, "com.example.other")
        val map = Json.parseToJsonElement(adb.run(serial, "shell", "cat", "/data/local/tmp/devscenario-sdk-ports.json")).jsonObject
        // Values are read through their content, so the check holds whether the file stores them
        // as numbers or as strings.
        assertEquals(mapOf(app to 7755), map.mapValues { it.value.jsonPrimitive.content.toInt() })
    }

    /** A WebSocket server on a free loopback port that answers `status` with [reply], or stays silent while it is null. */
    private class StatusServer : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        /**
         * Set from the test thread and read on the server's threads, hence volatile.
         */
        @Volatile var reply: JsonObject? = null
        private val started = CountDownLatch(1)

        /**
         * Waits for onStart so the port is bound and listening before any probe connects.
         */
        fun begin() = apply { start(); started.await() }

        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
        override fun onError(conn: WebSocket?, ex: Exception) = Unit

        override fun onMessage(conn: WebSocket, message: String) {
            // With no reply set, the request goes unanswered, which is how a busy main thread
            // looks to the client.
            val result = reply ?: return
            val id = Json.parseToJsonElement(message).jsonObject.getValue("id")
            // Echoes the request's id so the client can pair this answer with its request.
            conn.send(JsonObject(mapOf("id" to id, "ok" to JsonPrimitive(true), "result" to result)).toString())
        }
    }

    /**
     * A status result with the given package name and pid; the port is always 7755.
     */
    private fun status(pkg: String, pid: Int) =
        JsonObject(mapOf("packageName" to JsonPrimitive(pkg), "pid" to JsonPrimitive(pid), "port" to JsonPrimitive(7755)))

    /** The liveness probe on [hostPort], with a forward that `adb forward --list` still lists or not. */
    private fun probe(hostPort: Int, forwardListed: Boolean = true): SessionOpener {
        // Only the exact command "forward --list" sees the forward, and only while forwardListed
        // is true.
        val shell = ScriptedShell { if (forwardListed && it == "forward --list") "s tcp:$hostPort tcp:7755\n" else "" }
        val forward = PortForward("s", shell, hostPort).apply { forward(7755) }
        val forwarder = SdkForwarder(forward, hostPort, 7755, "app", ReentrantLock(), { null }, TreeChangeSink(), logger = {})
        return SessionOpener("app", hostPort, forwarder, DiagnosticsLog.create("s", shell, "app", { emptySet() }, { emptyList() }))
    }

    /**
     * Maps a probe's diagnostic line to its kind, or gives null when the probe has nothing to
     * report.
     */
    private fun SessionOpener.kind(request: SessionRequest) = probeLiveness(request)?.diagnosticLine()?.let(SdkLivenessKind::kindIn)

    @Test
    fun livenessProbeClassifiesWhatAnswersOnTheForward() {
        val free = ServerSocket(0).use { it.localPort }
        // A port from a closed socket has nothing listening. The same port with no listed forward
        // is reported as a missing forward.
        assertEquals(SdkLivenessKind.NOTHING_LISTENING, probe(free).kind(SessionRequest.NONE))
        assertEquals(SdkLivenessKind.FORWARD_MISSING, probe(free, forwardListed = false).kind(SessionRequest.NONE))
        // A plain socket accepts the connection but never speaks WebSocket, which reads as frozen.
        ServerSocket(0).use { mute -> assertEquals(SdkLivenessKind.FROZEN, probe(mute.localPort).kind(SessionRequest.NONE)) }

        val server = StatusServer().begin()
        try {
            // The server completes the handshake but never answers status, which reads as a busy
            // main thread.
            assertEquals(SdkLivenessKind.MAIN_THREAD_BUSY, probe(server.port).kind(SessionRequest.NONE))
            server.reply = status("other.app", 1)
            assertEquals(SdkLivenessKind.FOREIGN_APP, probe(server.port).kind(SessionRequest.READ))
            // This opener is reused from here on and remembers the pid it saw. A READ probe with
            // the expected package and pid 1 gives null, and the same package with pid 2 then
            // reads as restarted.
            val opener = probe(server.port)
            server.reply = status("app", 1)
            // EMPTY and NONE requests still report on a healthy SDK, as an empty tree and as a
            // transient OK.
            assertEquals(SdkLivenessKind.REACHABLE_EMPTY_TREE, opener.kind(SessionRequest.EMPTY))
            assertEquals(SdkLivenessKind.OK_TRANSIENT, opener.kind(SessionRequest.NONE))
            assertNull(opener.probeLiveness(SessionRequest.READ))
            server.reply = status("app", 2)
            assertEquals(SdkLivenessKind.RESTARTED, opener.kind(SessionRequest.READ))
        } finally {
            // Stops the server, waiting up to one second.
            server.stop(1_000)
        }
    }

    @Test
    fun aFailureCauseNamingTheHandshakeIsFrozenBeforeBusy() {
        // Text naming both the handshake and the main thread gives FROZEN, so the handshake
        // wording wins. A timed-out request gives busy, and anything else is not classified.
        assertEquals(
            SdkLivenessKind.FROZEN,
            classifyFrozenOrBusy("didn't complete the WebSocket handshake; Main thread did not respond"),
        )
        assertEquals(SdkLivenessKind.MAIN_THREAD_BUSY, classifyFrozenOrBusy("request 'status' timed out after 5s"))
        assertNull(classifyFrozenOrBusy("connection refused"))
    }

    @Test
    fun logcatFilterKeepsTheSdkTheAppsPidsAndItsActivityManagerLinesRedacted() {
        // The sample mixes the app's pid 4321, the SDK port tag from pid 800, ActivityManager
        // lines for two packages, a crash under pid 999, and a line with a query string and a
        // content URI.
        val raw = """
            12-15 10:00:00.000  4321  4321 I Choreographer: skipped frames
            12-15 10:00:00.100   800   812 I DsSdkPort: bound 7756
            12-15 10:00:00.200   500   520 I ActivityManager: Start proc 4321:com.example.sample/u0a123 for activity
            12-15 10:00:00.300   500   520 I ActivityManager: Start proc 999:com.other/u0a1 for activity
            12-15 10:00:00.400   999   999 E AndroidRuntime: FATAL in com.other
            12-15 10:00:00.500  4321  4330 D Net: GET https://example.test/path?token=secret dat=content://x
        """.trimIndent()
        // Kept are the app pid's lines, including one logged before its start line, the port tag
        // line from another pid, and the ActivityManager line naming the package. The query string
        // and the dat= value are replaced with <redacted>.
        assertEquals(
            listOf(
                "12-15 10:00:00.000  4321  4321 I Choreographer: skipped frames",
                "12-15 10:00:00.100   800   812 I DsSdkPort: bound 7756",
                "12-15 10:00:00.200   500   520 I ActivityManager: Start proc 4321:com.example.sample/u0a123 for activity",
                "12-15 10:00:00.500  4321  4330 D Net: GET https://example.test/path?<redacted> dat=<redacted>",
            ),
            LogcatFilter.filterLogcat(raw, "com.example.sample", emptyList()).lines(),
        )
        // Input with no kept line gives a fixed placeholder instead of an empty string.
        assertEquals("(no matching lines)", LogcatFilter.filterLogcat("x y z", "com.example.sample", emptyList()))
    }
}
