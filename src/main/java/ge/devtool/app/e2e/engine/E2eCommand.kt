/*
 * Models the commands a test script can hold as a closed hierarchy with one data class per script
 * verb, so a when over [E2eCommand] must cover every kind; [E2eScriptFormatter] turns them back
 * into text.
 */
package ge.devtool.app.e2e.engine

import app.input.PointTarget
import app.input.ScrollDirection
import app.input.Selector
import app.input.TapTarget

/**
 * One script command. [lineRef] names where the command comes from (a script line, or `"record"`
 * for a recorded step); it never appears in the formatted text.
 */
sealed class E2eCommand {
    /**
     * Every command carries its origin. Because it is a constructor property of each data class,
     * it takes part in equality, so two otherwise equal commands from different lines are not
     * equal.
     */
    abstract val lineRef: String
}

/** `tapOn`. */
data class TapCommand(override val lineRef: String, val target: TapTarget) : E2eCommand()

/** `longPressOn`; a null [duration] leaves the press length to the runner. */
data class LongPressCommand(
    override val lineRef: String,
    val target: TapTarget,
    val duration: Long? = null,
) : E2eCommand()

/** `assertVisible`. */
data class AssertVisibleCommand(override val lineRef: String, val selector: Selector) : E2eCommand()

/** `assertTextEquals`. */
data class AssertTextCommand(
    override val lineRef: String,
    val selector: Selector,
    val expectedText: String,
) : E2eCommand()

/** `inputText` into the focused field. */
data class InputTextCommand(override val lineRef: String, val text: String) : E2eCommand()

/** `scroll`; a null [selector] scrolls the screen, [start]/[end] pin the swipe's points. */
data class ScrollCommand(
    override val lineRef: String,
    val selector: Selector?,
    val direction: ScrollDirection?,
    val start: PointTarget? = null,
    val end: PointTarget? = null,
) : E2eCommand()

/** `scrollUntilVisible`. */
data class ScrollUntilVisibleCommand(
    override val lineRef: String,
    val selector: Selector,
    val direction: ScrollDirection?,
) : E2eCommand()

/** `back`. */
data class BackCommand(override val lineRef: String) : E2eCommand()
