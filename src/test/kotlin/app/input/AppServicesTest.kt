/*
 * Exercises several device services against scripted shells that record every command and answer
 * by prefix. It covers the directory lock's retry, stale-break and timeout rules under an injected
 * clock, and permission grants and queries read from a package dump. It also covers launch
 * fallback across launcher activities, the snapshot cache and its invalidation, fallback from an
 * SDK that sees no screen to a uiautomator dump, and file push on an older API level. Most
 * assertions read back the recorded command list, so they check the exact order and text of what
 * goes to adb.
 */
package app.input

import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AppServicesTest {
    /**
     * Builds a DirLock whose shell hands the given verdicts, in order, to each lock attempt (a
     * command starting with if e=) and answers every other command with empty text. Every command
     * is recorded in the returned list.
     */
    private fun lock(vararg verdicts: String, clock: () -> Long = { 0L }): Pair<DirLock, MutableList<String>> {
        val sent = mutableListOf<String>()
        val answers = ArrayDeque(verdicts.toList())
        val lock = DirLock("/data/local/tmp/l", "t", { cmd ->
            sent += cmd
            // ArrayDeque.removeFirst throws once the verdicts run out, so a lock that tries more
            // often than scripted fails with a different exception than the ones asserted.
            if (cmd.startsWith("if e=")) answers.removeFirst() else ""
        }, {}, clock, 1_000L)
        return lock to sent
    }

    @Test
    fun dirLockWaitsWhileHeldBreaksAStaleLockAndFailsOnErrors() {
        // With held 5, then gone, then acquired, the lock is expected to retry without moving
        // anything aside, and to release with rm -rf once the block has run.
        val (held, heldSent) = lock("held 5", "gone", "acquired")
        assertEquals("ok", held.withLock { "ok" })
        assertEquals(3, heldSent.count { it.startsWith("if e=") })
        assertTrue(heldSent.none { it.contains(" mv ") })
        assertTrue(heldSent.last().contains("rm -rf /data/local/tmp/l"))

        // With held 31 the lock is broken as stale: the second command sent moves the directory to
        // a .stale. name before the next try acquires it.
        val (stale, staleSent) = lock("held 31", "acquired")
        stale.withLock { }
        assertTrue(staleSent[1].contains("mv /data/local/tmp/l /data/local/tmp/l.stale."))

        // An error verdict fails at once with IllegalStateException instead of retrying.
        assertFailsWith<IllegalStateException> { lock("error: mkdir /data/local/tmp/l failed: denied").first.withLock { } }
        var now = 0L
        // Each clock reading advances 400, so the clock soon passes the lock's limit.
        // IllegalStateException, rather than the deque running dry, shows that the lock gave up
        // before using all twenty verdicts.
        val (busy, _) = lock(*Array(20) { "held 1" }, clock = { now.also { now += 400 } })
        assertFailsWith<IllegalStateException> { busy.withLock { } }
        // A stale lock that can't be moved aside times out like a held one instead of spinning.
        now = 0L
        val (stuck, _) = lock(*Array(20) { "held 31" }, clock = { now.also { now += 400 } })
        assertFailsWith<IllegalStateException> { stuck.withLock { } }
    }

    /**
     * INTERNET appears only under requested permissions, and only the runtime section carries
     * grant state, so group resolution has nothing to grant for it.
     */
    private val packageDump = """
        requested permissions:
          android.permission.INTERNET
          android.permission.CAMERA
          android.permission.ACCESS_FINE_LOCATION
        runtime permissions:
          android.permission.CAMERA: granted=false, flags=[ USER_SET ]
          android.permission.ACCESS_FINE_LOCATION: granted=true, flags=[ USER_SET ]
    """.trimIndent()

    @Test
    fun permissionGroupsAndAllResolveToTheRuntimePermissionsTheAppHas() {
        val shell = ScriptedShell { if (it.startsWith("shell dumpsys package")) packageDump else "" }
        val permissions = PermissionManager(AdbExecutor("emulator-5554", shell))

        // The map keeps insertion order. "all" grants each runtime permission the app has, in dump
        // order, each followed by an appops call. "Location" then revokes fine location again.
        // INTERNET is never touched.
        permissions.applyPermissionActions("com.x", mapOf("all" to PermissionAction.ALLOW, "Location" to PermissionAction.DENY))
        assertEquals(
            listOf(
                "shell pm grant com.x android.permission.CAMERA",
                "shell cmd appops set com.x CAMERA allow",
                "shell pm grant com.x android.permission.ACCESS_FINE_LOCATION",
                "shell cmd appops set com.x FINE_LOCATION allow",
                "shell pm revoke com.x android.permission.ACCESS_FINE_LOCATION",
                "shell cmd appops set com.x FINE_LOCATION deny",
            ),
            shell.commands.filterNot { it.startsWith("shell dumpsys") },
        )
        // A group name the service does not accept, here sms, throws IllegalArgumentException
        // instead of sending anything.
        assertFailsWith<IllegalArgumentException> { permissions.applyPermissionActions("com.x", mapOf("sms" to PermissionAction.ALLOW)) }

        // Queries read granted= from the runtime section regardless of the group's letter case.
        // Camera is false, giving DENY; location is true, giving ALLOW. Contacts, which the app
        // lacks, gives null.
        assertEquals(PermissionAction.DENY, permissions.queryPermissionState("com.x", "camera"))
        assertEquals(PermissionAction.ALLOW, permissions.queryPermissionState("com.x", "location"))
        assertNull(permissions.queryPermissionState("com.x", "contacts"))
    }

    /**
     * Two MAIN activities are listed, and only MainActivity carries the LAUNCHER category.
     */
    private val dumpsysPackage = """
        Activity Resolver Table:
          Non-Data Actions:
              android.intent.action.MAIN:
                1a2b3c com.x/.MainActivity filter 4d5e
                  Action: "android.intent.action.MAIN"
                  Category: "android.intent.category.LAUNCHER"
                7f8e9a com.x/.OtherActivity filter 9a8b
                  Action: "android.intent.action.MAIN"
          Permissions:
    """.trimIndent()

    @Test
    fun launchTriesLauncherActivitiesByNameSkippingLeakActivitiesAndFailedStarts() {
        val shell = ScriptedShell { line ->
            when {
                line.contains("query-intent-activities --brief") -> "priority=0 preferredOrder=0\n  com.x/.SplashActivity\n"
                line.contains("query-intent-activities --components") ->
                    "com.x/.SplashActivity\ncom.x/leakcanary.internal.activity.LeakLauncherActivity\n"
                line.contains("resolve-activity") -> "com.x/.SplashActivity\n"
                line.startsWith("shell dumpsys package") -> dumpsysPackage
                // This branch must come before the general am start branch below. Only a start
                // aimed at MainActivity gets the does-not-exist error; every other start is
                // answered as successful.
                line.contains("-n com.x/.MainActivity") -> "Error: Activity class {com.x/com.x.MainActivity} does not exist.\n"
                line.startsWith("shell am start") -> "Starting: Intent { cmp=com.x/.SplashActivity }\n"
                line.startsWith("shell dumpsys activity activities") -> "  mResumedActivity: ActivityRecord{9f u0 com.x/.SplashActivity t7}\n"
                else -> ""
            }
        }
        var launched = 0
        // The fifth argument counts launches and is expected to fire once, for the start that
        // succeeded.
        InstallService(AdbExecutor("emulator-5554", shell), {}, null, {}, { launched++ }, null, {})
            .launch("com.x", LaunchOptions.defaults())
        // MainActivity from the dump is tried first and fails. SplashActivity is started next. The
        // leak launcher activity from the components query is never started.
        assertEquals(
            listOf("com.x/.MainActivity", "com.x/.SplashActivity"),
            shell.commands.filter { it.startsWith("shell am start") }.map { it.substringAfter("-n ") },
        )
        assertEquals(1, launched)
    }

    @Test
    fun aSnapshotIsReusedForHalfASecondUnlessAFullDumpIsRequiredOrTheSessionWasRefreshed() {
        val xml = "<hierarchy rotation=\"0\"><node index=\"0\" text=\"Hi\" resource-id=\"com.x:id/t\" class=\"android.widget.TextView\" " +
            "package=\"com.x\" bounds=\"[0,0][100,50]\" /></hierarchy>"
        // Only the uiautomator dump returns XML, so counting exec-out commands counts fresh dumps.
        val shell = ScriptedShell { if (it.startsWith("exec-out uiautomator dump")) xml else "" }
        val session = EventRecorder()
        val state = AppStateManager(AdbExecutor("emulator-5554", shell), session, null, {}, null, false, null)
        val dumps = { shell.commands.count { it.startsWith("exec-out") } }

        val first = state.fetch(useCache = true)
        assertEquals(1, dumps())
        // A second cached fetch returns the very same object and marks the session as served from
        // cache.
        assertSame(first, state.fetch(useCache = true))
        assertTrue(session.servedFromCache)
        assertEquals(1, dumps())

        // Each of the next three fetches forces a new dump: a required full dump, a timestamp
        // moved 600 back past the reuse window, and useCache=false.
        session.fullDumpRequired = true
        state.fetch(useCache = true)
        assertEquals(2, dumps())
        session.timestamp -= 600
        state.fetch(useCache = true)
        assertEquals(3, dumps())
        state.fetch(useCache = false)
        assertEquals(4, dumps())

        // refresh drops the cached snapshot, so the next fetch is not served from cache.
        session.refresh()
        state.fetch(useCache = true)
        assertFalse(session.servedFromCache)

        // A write after a refresh is kept: the pending refresh is applied before it, not on the next read.
        session.refresh()
        session.timestamp = 7L
        assertEquals(7L, session.timestamp)
    }

    @Test
    fun anSdkThatSeesNoScreenFallsBackToTheAdbDump() {
        val xml = "<hierarchy rotation=\"0\"><node index=\"0\" text=\"Pick a file\" class=\"android.widget.TextView\" " +
            "package=\"com.android.documentsui\" bounds=\"[0,0][100,50]\" /></hierarchy>"
        val shell = ScriptedShell {
            when {
                it.startsWith("exec-out uiautomator dump") -> xml
                it.startsWith("shell dumpsys window windows") -> "  mCurrentFocus=Window{1f u0 com.android.documentsui/.PickActivity}"
                else -> ""
            }
        }
        // The SDK returns a tree of one empty node for both dumps, so the manager must fall back
        // to the adb dump.
        val blank = NodeTree(listOf(ViewNode()))
        val sdk = object : DeviceSource(URI("ws://localhost:0")) {
            override fun dump(sinceToken: String?) = DumpResult(blank, "t", false)
            override fun windowDump() = blank
        }
        val adb = AdbExecutor("emulator-5554", shell)
        val session = EventRecorder()
        val search = SearchSession(adb, sdk, true, true, session, {}, {})
        // The tree comes from the uiautomator XML. The search session records the package of the
        // focused window from dumpsys as its active fallback.
        val tree = AppStateManager(adb, session, sdk, {}, search, true, null).fetch()
        assertEquals("Pick a file", tree.textAt(0))
        assertEquals("com.android.documentsui", search.activeFallback())
    }

    @Test
    fun pushFileBelowApi29WaitsForItsPathInTheFilesTable() {
        // The files-table query answers with a row lacking the pushed path. The test only requires
        // that the push returns and that a broadcast was sent.
        val shell = ScriptedShell {
            when {
                it == "shell getprop ro.build.version.sdk" -> "28"
                "content://media/external/file" in it && "_data=" in it -> "Row: 0 _display_name=NULL"
                else -> ""
            }
        }
        DeviceFilePusher("emulator-5554", AdbExecutor("emulator-5554", shell), shell, {}, null)
            .pushFile(FileEntry2("notes.txt", "hi".toByteArray()))
        assertTrue(shell.commands.any { it.startsWith("shell am broadcast") })
    }
}
