/*
 * Checks the adb-facing layer in two ways. The `adb devices` parser, the forward-list parser and
 * the listening-port parser get fixed text and are compared with expected lists. The persistent
 * shell is driven through a temporary script that execs a local sh, so commands really run and
 * their output, exit codes and failure modes can be observed. Each shell test uses `use`, so the
 * shell is closed even when an assertion throws.
 */
package app.input

import ge.devtool.app.androiddriver.PersistentAdbShellLostException
import ge.devtool.app.androiddriver.PersistentAdbShellNotSentException
import ge.devtool.app.androiddriver.PersistentAdbShellTimeoutException
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class AdbLayerTest {
    @Test
    fun devicesOutputGivesSerialAndStateAndSkipsTheRest() {
        // The daemon banner, the header, the blank line and the line with no tab are all expected
        // to be dropped. The product and model fields after the state are ignored, so only serial
        // and state are kept.
        val text = "* daemon started successfully\nList of devices attached\n" +
            "emulator-5554\tdevice\n\nR58M123\toffline product:x model:y\nbroken\n"
        assertEquals(
            listOf(AndroidDeviceHandle("emulator-5554", "device"), AndroidDeviceHandle("R58M123", "offline")),
            DeviceListParser.parse(text),
        )
    }

    @Test
    fun forwardListKeepsOnlyTheSerialsRules() {
        // Rules of another serial are dropped, and so is the second emulator-5554 line, which has
        // only one port field. The kept rule is formatted as local -> remote.
        val text = "emulator-5554 tcp:38123 tcp:7755\nemulator-5556 tcp:38124 tcp:7756\nemulator-5554 tcp:1\n"
        assertEquals(listOf("tcp:38123 -> tcp:7755"), AdbOutputParser.findForwardRules(text, "emulator-5554"))
    }

    @Test
    fun listeningPortsAreTheUidsLoopbackOrAnyListeners() {
        // Two tables follow, each with its own header, the first with long addresses and the
        // second with short ones. Only three rows are expected to give ports; the others differ
        // from them in local address, state or uid.
        val tables = """
              sl  local_address                         remote_address                        st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
               0: 0000000000000000FFFF00000100007F:1E4B 00000000000000000000000000000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 1
               1: 00000000000000000000000000000000:1E4C 00000000000000000000000000000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 2
              sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
               0: 0100007F:1E4D 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 3
               1: 0A00020F:1E4E 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 4
               2: 0100007F:1E4F 0100007F:9C40 01 00000000:00000000 00:00000000 00000000 10123        0 5
               3: 00000000:1E50 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10999        0 6
        """.trimIndent()
        assertEquals(listOf(7755, 7756, 7757), ListeningPorts.parseListeningPorts(tables, "10123"))
    }

    /** A stand-in `adb` whose `shell` is a plain local `sh`. */
    private fun shellAdb(): File = Files.createTempFile("adb", ".sh").toFile().apply {
        // exec replaces the script with sh, so sh reads commands from the stdin the persistent
        // shell writes to, and an exit in sh ends the process.
        writeText("#!/bin/sh\nexec sh\n")
        setExecutable(true)
        deleteOnExit()
    }

    @Test
    fun persistentShellSplitsCommandsByTheEndMarkerAndKeepsExitCodes() {
        PersistentAdbShell("emulator-5554", shellAdb().path).use { shell ->
            val first = shell.execute("echo one; echo two >&2; false", 5_000)
            assertEquals(1 to "one\ntwo", first.exitCode to first.stdout)
            val second = shell.execute("printf abc", 5_000)
            assertEquals(0 to "abc", second.exitCode to second.stdout)
        }
    }

    @Test
    fun persistentShellTimeoutAndLostShellCloseIt() {
        val adb = shellAdb().path
        PersistentAdbShell("emulator-5554", adb).use { shell ->
            assertFailsWith<PersistentAdbShellTimeoutException> { shell.execute("sleep 5", 200) }
            assertFalse(shell.isOpen())
            assertFailsWith<PersistentAdbShellNotSentException> { shell.execute("true", 1_000) }
        }
        PersistentAdbShell("emulator-5554", adb).use { shell ->
            assertFailsWith<PersistentAdbShellLostException> { shell.execute("exit 3", 5_000) }
        }
    }
}
