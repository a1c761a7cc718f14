package app.input

/**
 * A short, human label for a step.
 */
public fun describeStep(step: RecordedStep): String {
    // An edited step gets this label whatever its command.
    if (step.edited != null) return "Edited step"
    val target = step.chosenCandidate()?.selector?.describeElement().orEmpty()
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

/** Describes the element: its quoted text or label, else its content description,
 *  resource id or short class name, then what it sits within (" by ..."), then
 *  its position among identical twins (`#3`). */
internal fun Selector.describeElement(): String {
    val me =
        text?.let { "“$it”" }
            ?: label?.let { "“$it”" }
            ?: testTag
            ?: id
            ?: className?.substringAfterLast('.')
            ?: "element"
    // Only one anchor is used, within before containing, and it is described recursively, so
    // nested anchors chain as " by ... by ...".
    val under = (childOf ?: siblingOf)?.describeElement()?.let { " by $it" }.orEmpty()
    // Index is zero-based but shown one-based, so index 2 reads " (#3)".
    val pos = index?.let { " (#${it + 1})" }.orEmpty()
    return me + under + pos
}
