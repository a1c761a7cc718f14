/*
 * Checks how taps, swipes and keyboard hiding reach the device, using a shell that only reports a
 * 1080x2000 screen size and an SDK that answers every call with a scripted reply. Screen trees are
 * ViewNode lists in which parentIndex links a node to an earlier one. tapper wires a TapExecutor
 * from these pieces with no driver and no real delays. lookup wraps a tree supplier, so each read
 * can return a different screen. Assertions read the recorded input lines or SDK method names to
 * see exactly what was sent.
 */
package app.input

import ge.devtool.app.androiddriver.internal.TapNotDelivered
import ge.devtool.app.e2e.engine.E2eExecutionException
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A device shell on a 1080x2000 screen. */
private fun screenShell() = ScriptedShell { if (it == "shell wm size") "Physical size: 1080x2000" else "" }

/** The `adb shell input …` lines the shell got. */
private val ScriptedShell.inputs get() = commands.filter { it.startsWith("shell input") }.map { it.removePrefix("shell ") }

/** An in-app SDK that answers every call with [reply]. */
private class ScriptedSdk(private val reply: (String) -> JsonElement?) : DeviceSource(URI("ws://localhost:0")) {
    /**
     * Only the method name reaches reply; the arguments are ignored.
     */
    override fun call(method: String, args: JsonElement?): JsonElement? = reply(method)
}

class GesturesTest {
    /**
     * The button's bounds center at 50,50, the point a tap on it should hit.
     */
    private val okButton = ViewNode(
        resourceId = "com.example:id/ok", className = "android.widget.Button", clickable = true,
        bounds = Bounds(0, 0, 100, 100), parentIndex = 0,
    )
    private val appRoot = ViewNode(className = "android.widget.FrameLayout", bounds = Bounds(0, 0, 1080, 2000))
    private val screen = NodeTree(listOf(appRoot, okButton))
    /**
     * A full-screen layer at index 2, holding the dialog text, covers okButton while the tree
     * still contains it.
     */
    private val underDialog = NodeTree(
        listOf(
            appRoot, okButton,
            ViewNode(className = "android.widget.FrameLayout", bounds = Bounds(0, 0, 1080, 2000)),
            ViewNode(text = "Allow access?", bounds = Bounds(100, 800, 980, 900), parentIndex = 2),
        ),
    )

    /**
     * Booleans and numbers keep their JSON type, and anything else becomes a JSON string.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JsonObject(
        pairs.associate { (k, v) ->
            k to when (v) {
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        },
    )

    private fun lookup(trees: () -> NodeTree) =
        AppLifecycleService({ _, _ -> trees() }, {}, 1_000L, 50L, { _, _ -> null }, null)

    private fun tapper(shell: ScriptedShell, trees: () -> NodeTree): TapExecutor {
        val adb = AdbExecutor(null, shell)
        val recorder = EventRecorder()
        return TapExecutor(
            hierarchyFetcher = AppStateManager(adb, recorder, null, {}, null, false, null),
            view = lookup(trees),
            input = CommandRunner(adb, null, recorder, null, false),
            driver = null,
            state = recorder,
            delay = {},
            searchSession = null,
            waitService = WaitService({ screen }, recorder, {}, null),
            flags = SessionFlags({}, {}, ViewFinder::describe, { false }),
            tapInterceptor = BackDialogCloser {},
        )
    }

    @Test
    fun aTargetCoveredByADialogIsLookedUpAgainAndTappedOnceUncovered() {
        val shell = screenShell()
        var reads = 0
        // The first read returns the covered screen and every later read the plain one, so the tap
        // must look the target up again before tapping.
        val point = tapper(shell) { if (reads++ == 0) underDialog else screen }
            .tap(Selector(id = "com.example:id/ok"), null, null, quick = false)

        // Two reads happen, one covered and one clear, followed by a single tap at the button's
        // center.
        assertEquals(2, reads)
        assertEquals(50 to 50, point)
        assertEquals(listOf("input tap 50 50"), shell.inputs)
    }

    @Test
    fun aTargetThatStaysCoveredFailsNamingTheDialogWithoutTapping() {
        val shell = screenShell()
        val failure = assertFailsWith<E2eExecutionException> {
            // The dialog never goes away, so the tap fails with the dialog's text in the message
            // and sends no input.
            tapper(shell) { underDialog }.tap(Selector(id = "com.example:id/ok"), 0L, null, quick = false)
        }

        assertTrue("'Allow access?'" in failure.message.orEmpty(), failure.message)
        assertEquals(emptyList(), shell.inputs)
    }

    @Test
    fun theSelectorTapReplyGivesTheTappedPointAndTheInterception() {
        val recorder = EventRecorder()
        val runner = { reply: JsonObject -> CommandRunner(AdbExecutor(null, ScriptedShell { "" }), ScriptedSdk { reply }, recorder, null, false) }
        val selector = json("id" to "ok")

        // The reply's x and y become the tapped point, and intercepted with interceptedBy becomes
        // an Interception whose cancelable is null.
        val tapped = runner(json("x" to 120, "y" to 340, "intercepted" to true, "interceptedBy" to "Allow access?"))
            .tapElement(100, 300, selector, 50, 2_000, quick = false)
        assertEquals(SdkTap(120 to 340, Interception("Allow access?", cancelable = null)), tapped)

        // A reply with delivered set to false throws TapNotDelivered.
        assertFailsWith<TapNotDelivered> {
            runner(json("delivered" to false)).tapElement(100, 300, selector, 50, 2_000, quick = false)
        }
    }

    @Test
    fun eachScrollDirectionSwipesAcrossTheMiddleOfTheScreen() {
        val shell = screenShell()
        val adb = AdbExecutor(null, shell)
        val gestures = SwipeGestures(adb, lookup { screen }, CommandRunner(adb, null, EventRecorder(), null, false))

        // Every direction swipes through the screen's middle between 80% and 20% of an axis, with
        // 100 as the duration. Vertical swipes run between y 1600 and 400 at x 540, and horizontal
        // ones between x 864 and 216 at y 1000.
        ScrollDirection.entries.forEach { gestures.swipeFraction(null, it, null, null) }

        assertEquals(
            listOf(
                "input swipe 540 1600 540 400 100",
                "input swipe 540 400 540 1600 100",
                "input swipe 864 1000 216 1000 100",
                "input swipe 216 1000 864 1000 100",
            ),
            shell.inputs,
        )
    }

    @Test
    fun aPlainSwipeThroughTheSdkSwipesAndOnlyADragAndDropDrags() {
        val calls = mutableListOf<String>()
        val sdk = ScriptedSdk { calls += it; null }
        val adb = AdbExecutor(null, screenShell())
        val recorder = EventRecorder()
        val runner = GestureRunner(
            AppStateManager(adb, recorder, null, {}, null, false, null), CommandRunner(adb, sdk, recorder, null, false),
            sdk, recorder, TapCoordinates(adb, lookup { screen }),
        )
        // The same swipe is sent once as a plain swipe and once as drag-and-drop, so the SDK must
        // see swipe and then dragAndDrop.
        listOf(false, true).forEach { runner.swipe(PointTarget("540", "1800"), PointTarget("540", "600"), 300, dragAndDrop = it) }
        assertEquals(listOf("swipe", "dragAndDrop"), calls)
    }

    @Test
    fun theKeyboardHideResultDecidesWhetherBackIsSent() {
        val notices = mutableListOf<String>()
        val ran = mutableListOf<List<String>>()
        KeyboardHider(ScriptedSdk { json("wasVisible" to true, "hidden" to false) }, { ran += it; "" }, { notices += it })
            .hideKeyboard()
        // The SDK's answer is final: a warning, and no dump read or BACK key.
        assertEquals(1, notices.size)
        assertEquals(emptyList(), ran)

        // A dumpsys block in which the input-method window is on screen.
        val imeShown = """
            Window #3 Window{a1 u0 InputMethod}:
              mHasSurface=true isOnScreen=true mViewVisibility=0x0
        """.trimIndent()
        val shown = mutableListOf<List<String>>()
        // With no SDK, the hider reads dumpsys window InputMethod, finds the window on screen and
        // sends BACK as its last command.
        KeyboardHider(null, { shown += it; if (it[0] == "dumpsys") imeShown else "" }, {}).hideKeyboard()
        assertEquals(listOf("input", "keyevent", "KEYCODE_BACK"), shown.last())

        val hidden = mutableListOf<List<String>>()
        // When the window is not on screen, only the dumpsys read is sent and no BACK follows.
        KeyboardHider(null, { hidden += it; imeShown.replace("isOnScreen=true", "isOnScreen=false") }, {}).hideKeyboard()
        assertEquals(listOf(listOf("dumpsys", "window", "InputMethod")), hidden)
    }
}
