/*
 * Models one recorded action and renders it as script text. toScript prefers hand-edited text;
 * otherwise it formats an engine command built from the command name and chosen selector, redacts
 * it and prefixes any note as a comment line. cycleCandidate and withEditedText return copies
 * rather than changing the step.
 */
package app.input

import ge.devtool.app.e2e.engine.AssertTextCommand
import ge.devtool.app.e2e.engine.AssertVisibleCommand
import ge.devtool.app.e2e.engine.BackCommand
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eScriptFormatter
import ge.devtool.app.e2e.engine.InputTextCommand
import ge.devtool.app.e2e.engine.LongPressCommand
import ge.devtool.app.e2e.engine.ScrollCommand
import ge.devtool.app.e2e.engine.ScrollUntilVisibleCommand
import ge.devtool.app.e2e.engine.TapCommand

data class RecordedStep(
    val command: String,
    val candidates: List<SelectorCandidate> = emptyList(),
    val chosen: Int = 0,
    val value: String? = null,
    val field: String? = null,
    private val note: String? = null,
    val edited: String? = null,
    val id: Long = 0,
) {
    fun chosenCandidate(): SelectorCandidate? = candidates.getOrNull(chosen)

    /**
     * Advances the chosen index modulo the candidate count, e.g. index 2 of 3 goes to 0, and
     * clears any edit so the script follows the new selector.
     */
    fun cycleCandidate(): RecordedStep =
        if (candidates.size < 2) this else copy(chosen = (chosen + 1) % candidates.size, edited = null)

    fun withEditedText(text: String): RecordedStep {
        val trimmed = text.trimEnd()
        // Blank text, or text equal to the generated script, stores null, so the step counts as
        // unedited and StepRecorder may still merge or collapse it.
        return copy(edited = if (trimmed.isBlank() || trimmed == copy(edited = null).toScript()) null else trimmed)
    }

    fun toScript(): String {
        if (edited != null) return edited
        // Redaction is skipped only for an inputText step holding the @password placeholder.
        val body = E2eScriptFormatter().format(listOf(toE2eCommand()))
            .trimEnd()
            .let { if (command == "inputText" && value == "@password") it else LogcatFilter.redact(it) }
        return if (note == null) body else "// $note\n$body"
    }

    private fun toE2eCommand(): E2eCommand {
        val sel = chosenCandidate()?.selector
        // Parsed for every command but used only by the two scroll commands.
        val direction = value?.let { ScrollDirection.parse(it) }
        // Unknown commands become taps; a missing selector becomes an empty Selector, except for
        // scroll, which passes null.
        return when (command) {
            "longPressOn" -> LongPressCommand(
                lineRef = "record",
                target = SelectorTarget(sel ?: Selector()),
                duration = null,
            )
            "assertVisible" -> AssertVisibleCommand(
                lineRef = "record",
                selector = sel ?: Selector(),
            )
            "assertTextEquals" -> AssertTextCommand(
                lineRef = "record",
                selector = sel ?: Selector(),
                expectedText = value ?: "",
            )
            "inputText" -> InputTextCommand(
                lineRef = "record",
                text = value ?: "",
            )
            "scroll" -> ScrollCommand(
                lineRef = "record",
                selector = sel,
                direction = direction,
                start = null,
                end = null,
            )
            "scrollUntilVisible" -> ScrollUntilVisibleCommand(
                lineRef = "record",
                selector = sel ?: Selector(),
                direction = direction,
            )
            "back" -> BackCommand(lineRef = "record")
            else -> TapCommand(lineRef = "record", target = SelectorTarget(sel ?: Selector()))
        }
    }

    companion object
}
