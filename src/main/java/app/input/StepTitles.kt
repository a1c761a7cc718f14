package app.input

/**
 * A short, human label for a step.
 */
public fun describeStep(step: RecordedStep): String {
    // An edited step gets this label whatever its command.
    if (step.edited != null) return "Edited step"
    val target = step.chosenCandidate()?.selector?.let(ViewFinder::describe).orEmpty()
    return when (step.command) {
        "tapOn" -> "Tap $target"
        "longPressOn" -> "Long press $target"
        "scrollUntilVisible" -> "Scroll to $target"
        "inputText" ->
            if (step.value == "@password") "Type the password" else "Type “${step.value.orEmpty()}”"
        "assertVisible" -> "Check $target is visible"
        "assertTextEquals" -> "Check $target says “${step.value.orEmpty()}”"
        "scroll" -> "Scroll ${step.value.orEmpty().lowercase()}"
        "back" -> "Back"
        else -> step.command
    }
}
