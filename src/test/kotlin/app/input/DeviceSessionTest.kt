/*
 * Runs real command sequences through the start entry point against a device whose state is kept
 * in a temporary directory. It then checks both the printed lines and the device.json that the
 * device writes there. Each test gets fresh state and work directories, which are removed after
 * it. run joins commands into one input, optionally selects the in-app SDK backend, and strips
 * empty and connection lines so outputs compare directly. launchAfresh resets the app through the
 * same device between backend passes, and device with text reads nested fields from the saved
 * JSON.
 */
package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The device commands of the start, one sequence a job, against the stand-in device and in-app SDK. */
class DeviceSessionTest {
    private val state = Files.createTempDirectory("adb-stub").toFile()
    private val work = Files.createTempDirectory("start-work").toFile()
    private val adb = StubAdb(state)

    @AfterTest
    fun cleanUp() {
        state.deleteRecursively()
        work.deleteRecursively()
    }

    /** Runs [commands] in one start (in [work]); returns the exit code and the non-empty lines it printed. */
    private fun run(vararg commands: String, sdk: Boolean = false): Pair<Int, List<String>> {
        // Without sdk the default backend is used; with it, the in-app SDK backend is chosen for
        // APP.
        val backend = if (sdk) arrayOf("--backend", "IN_APP_SDK", "--app", APP) else emptyArray()
        val (code, out) = runStart(state, *backend, input = commands.joinToString("\n"), dir = work)
        // Dropping empty lines and connected to lines leaves only the commands' own answers.
        return code to out.lines().filter { it.isNotEmpty() && !it.startsWith("connected to ") }
    }

    /** Starts [APP] afresh on the stand-in device. */
    private fun launchAfresh() {
        // Force-stopping before starting means each pass begins from a fresh launch of the app.
        adb.run(null, "shell", "am", "force-stop", APP)
        adb.run(null, "shell", "am", "start", "-n", "$APP/.MainActivity")
    }

    private fun device(): JsonObject = Json.parseToJsonElement(File(state, "device.json").readText()).jsonObject

    private fun JsonObject.text(vararg path: String): String =
        path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()]!!.jsonPrimitive.content

    @Test
    fun appLifecycleInstallsUninstallsLaunchesClearsAndStops() {
        val apk = File(work, "com.example.extra.apk").apply { writeText("apk") }
        val (code, out) = run(
            "installApp ${apk.path}", "shellCommand 'pm list packages com.example.extra'", "uninstall com.example.extra",
            "launch $APP", "results2 write $APP FILES notes.txt hi", "results2 read $APP FILES notes.txt",
            "clearState $APP", "results2 read $APP FILES notes.txt", "launch $APP", "stop $APP",
        )
        // Only three commands print: the package list line, the read before clearState (hi) and
        // the read after it (null).
        assertEquals(0 to listOf("package:com.example.extra", "hi", "null"), code to out)
        // After stop the launcher is in the foreground, the uninstalled package is gone and APP
        // has no process left.
        assertEquals("com.android.launcher3", device().text("fg"))
        assertTrue("com.example.extra" !in device()["packages"]!!.jsonObject && APP !in device()["procs"]!!.jsonObject)
    }

    @Test
    fun tapsOnASelectorAndAPointInBothBackends() {
        // The same commands must behave the same way in the adb and SDK backends, and each message
        // names the failing pass.
        for (sdk in listOf(false, true)) {
            launchAfresh()
            // The point tap at 540,530 is expected to land on the same Remember control, so
            // elementValue reads true after the first tap and false after the second.
            val (code, out) = run("tap text=Remember", "elementValue id=remember", "tap 540,530", "elementValue id=remember", "getTimings", sdk = sdk)
            assertEquals(0 to listOf("true", "false"), code to out.take(2), "sdk: $sdk")
            // Timing values vary, so only the shape is checked: some line must be tapMs= followed
            // by digits.
            assertTrue(out.drop(2).any { Regex("tapMs=\\d+").matches(it) }, "sdk: $sdk, timings: ${out.drop(2)}")
        }
    }

    @Test
    fun swipesAndScrollUntilVisibleMoveTheListInBothBackends() {
        for (sdk in listOf(false, true)) {
            launchAfresh()
            // Item 1 is visible, then gone after an upward gesture on the list, and dragSelectors
            // scrolls until Item 28 is visible.
            val (code, out) = run(
                "isVisible text='Item 1'", "startGesture id=list UP", "isVisible text='Item 1'",
                "dragSelectors text='Item 28' - - - -", "isVisible text='Item 28'", sdk = sdk,
            )
            assertEquals(0 to listOf("true", "false", "true"), code to out, "sdk: $sdk")
        }
        // The scroll search keeps to its timeout: 1 ms ends it before the first scroll.
        launchAfresh()
        // The timeout failure ends the run with exit code 1 and prints the error as the first
        // line.
        val (code, out) = run("dragSelectors text='Item 28' - - - 1")
        assertEquals(1 to "error: AssertionError: Element not found within 1ms: “Item 28”", code to out.first())
    }

    @Test
    fun textAndKeysEditTheFocusedFieldInBothBackends() {
        for (sdk in listOf(false, true)) {
            launchAfresh()
            // typeText gives "hello world" and eraseText 6 removes " world". sendKeys adds X,
            // Android key code 62 (space) adds a space, and pasteText adds Y, giving "helloX Y".
            // pressBack then leaves the keyboard hidden.
            val (code, out) = run(
                "tap id=username", "typeText 'hello world'", "eraseText 6",
                "sendKeys X", "pressKeyCode 62", "pasteText Y", "elementText id=username", "pressBack", sdk = sdk,
            )
            assertEquals(0 to "helloX Y", code to out.last(), "sdk: $sdk")
            assertEquals("false", device().text("ime", "visible"))
        }
    }

    @Test
    fun assertionsHoldOrFailWithElementNotFound() {
        launchAfresh()
        // The first five assertions pass silently, including assertNotVisible on Nope.
        // assertVisible on Nope then ends the run with code 1 and an element-not-found error.
        val (code, out) = run(
            "assertNotChecked text=Remember", "assertEnabled id=login",
            "assertTextVisible 'Log in'", "assertExists id=password", "assertNotVisible text=Nope", "assertVisible text=Nope",
        )
        assertEquals(1 to "error: E2eElementNotFoundError: Element “Nope” is not visible", code to out.first())
    }

    @Test
    fun queriesReadTheScreen() {
        launchAfresh()
        val (code, out) = run(
            "countMatches id=item", "isVisible id=login", "elementValue id=remember",
            "findAll id=login", "findElement Remember",
        )
        // Ten item rows are counted, login is visible and remember is unchecked. findAll and
        // findElement each print a description line with id, text and bounds.
        assertEquals(0 to listOf("10", "true", "false"), code to out.take(3))
        assertTrue("resourceId=login, text=Log in, bounds=[40, 600, 520, 720]" in out[3], out[3])
        assertTrue("resourceId=remember, text=Remember" in out[4], out[4])
    }

    @Test
    fun waitsEndOnceTheTextShowsAndTheScreenSettles() {
        launchAfresh()
        // Logging in as bob must show the welcome text within 3000 and let the screen settle. None
        // of these commands prints anything.
        val (code, out) = run(
            "tap id=username", "typeText bob", "tap id=login", "waitForText 'Welcome, bob' 3000",
            "waitIdle 2000", "pollIdle 100", "waitMillis 10",
        )
        assertEquals(0 to emptyList(), code to out)
    }

    @Test
    fun captureWritesScreenshotRecordingAndHierarchyToTheWorkDir() {
        launchAfresh()
        val (code, out) = run("takeScreenshot shot", "startRecording clip", "waitMillis 500", "stopRecording", "dumpHierarchy tree")
        // Each capture prints the path of the file it wrote. The hierarchy dump's name gets a
        // failure_hierarchy_ prefix.
        val files = listOf("shot.png", "clip.mp4", "failure_hierarchy_tree.xml").map { File(work, it) }
        assertEquals(0 to files.map { it.path }, code to out)
        // Bytes 1 to 3 of every PNG file are the letters PNG, so this checks that the screenshot
        // is a PNG.
        assertEquals("PNG", String(files[0].readBytes(), 1, 3))
        assertTrue(files[1].length() > 0 && "Remember" in files[2].readText())
    }

    @Test
    fun deviceSettingsChangeTheDevice() {
        val (code, out) = run(
            "setLocation 41.5 44.7", "setOrientation LANDSCAPE", "setFontScale 1.5", "expandNotifications",
            "pushFile artifactName=notes.txt,content=hello", "shellCommand 'cat /sdcard/Download/notes.txt'",
        )
        assertEquals(0 to listOf("hello"), code to out)
        val device = device()
        // The device stores the two location numbers in the reverse order of the command's
        // arguments.
        assertEquals(listOf("44.7", "41.5"), device["location"]!!.jsonArray.map { it.jsonPrimitive.content })
        // Landscape is stored as user_rotation 1, the font scale as given, and the shade as
        // expanded.
        assertEquals(listOf("1", "1.5", "true"), listOf(device.text("settings", "system", "user_rotation"),
            device.text("settings", "system", "font_scale"), device.text("shade")))
        // A second start against the same state collapses the shade, so device state carries over
        // between starts.
        assertEquals(0, run("collapseNotificationShade").first)
        assertEquals("false", device().text("shade"))
    }

    @Test
    fun clipboardSetGrantsAPermissionThatClipboardQueryReads() {
        val (code, out) = run("clipboardSet $APP android.permission.CAMERA=ALLOW", "clipboardQuery $APP android.permission.CAMERA")
        assertEquals(0 to listOf("ALLOW"), code to out)
    }

    @Test
    fun executeSwitchesWifiAirplaneDarkModeAndAnimations() {
        // Each execute gets an empty argument. The results are checked in device.json, not in the
        // output.
        val (code, _) = run("execute wifiOff ''", "execute airplaneOn ''", "execute darkMode ''", "execute disableAnimations ''")
        val device = device()
        assertEquals(0, code)
        assertEquals(listOf("false", "1", "yes", "0"), listOf(device.text("wifi"), device.text("settings", "global", "airplane_mode_on"),
            device.text("uimode"), device.text("settings", "global", "animator_duration_scale")))
    }

    @Test
    fun sdkCallsAndShellCommandsAnswerFromTheApp() {
        launchAfresh()
        // setValues and getValues both print a=1. systemProperties lists the property set just
        // before it, and the shell command returns the device's ro.hardware.
        val (code, out) = run(
            "runAppAction setValues a=1 5000", "runAppAction getValues '' 5000", "setSystemProperties debug.x=1",
            "runAppAction systemProperties '' 5000", "shellCommand 'getprop ro.hardware'", sdk = true,
        )
        assertEquals(0 to listOf("a=1", "a=1", "debug.x=1", "ranchu"), code to out)
    }

    private companion object {
        const val APP = "com.example.sample"
    }
}
