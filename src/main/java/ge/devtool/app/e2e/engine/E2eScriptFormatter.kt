/*
 * Renders commands as script calls. [format] joins one line per command, [line] picks the verb and
 * builds its argument list, and [fields] and [quote] render selectors and string literals.
 * Optional parts that are unset are left out rather than written as null, so an argument list can
 * be empty.
 */
package ge.devtool.app.e2e.engine

import app.input.PointTarget
import app.input.Selector
import app.input.SelectorTarget
import app.input.TapTarget

/**
 * Turns commands into script text, one line a command, each ended by a newline:
 * `tapOn(id = "login", childOf = (label = "Form"))`, `inputText("hello")`, `scroll(direction = DOWN)`,
 * `back()`. Every selector field a recorded step sets is shown, in a fixed order, so equal commands
 * give equal text.
 */
class E2eScriptFormatter {

    /**
     * An empty list gives an empty string; otherwise the text ends with a newline.
     */
    fun format(commands: List<E2eCommand>): String = commands.joinToString("") { line(it) + "\n" }

    /**
     * The when covers every subclass of the sealed class, so a new command kind does not compile
     * until it has a branch here; a scroll with nothing set prints scroll().
     */
    private fun line(command: E2eCommand): String = when (command) {
        is TapCommand -> call("tapOn", target(command.target))
        is LongPressCommand ->
            call("longPressOn", target(command.target) + listOfNotNull(command.duration?.let { "duration = $it" }))
        is AssertVisibleCommand -> call("assertVisible", fields(command.selector))
        is AssertTextCommand ->
            call("assertTextEquals", fields(command.selector) + "expectedText = ${quote(command.expectedText)}")
        is InputTextCommand -> call("inputText", listOf(quote(command.text)))
        is ScrollCommand -> call(
            "scroll",
            command.selector?.let(::fields).orEmpty() + listOfNotNull(
                command.direction?.let { "direction = ${it.name}" },
                command.start?.let { "start = ${point(it)}" },
                command.end?.let { "end = ${point(it)}" },
            ),
        )
        is ScrollUntilVisibleCommand -> call(
            "scrollUntilVisible",
            fields(command.selector) + listOfNotNull(command.direction?.let { "direction = ${it.name}" }),
        )
        is BackCommand -> call("back", emptyList())
    }

    /**
     * Arguments are joined by a comma and a space, and an empty list gives name(); e.g. a long
     * press with id ok and duration 500 gives longPressOn(id = "ok", duration = 500).
     */
    private fun call(name: String, args: List<String>): String = "$name(${args.joinToString(", ")})"

    private fun target(target: TapTarget): List<String> = when (target) {
        is SelectorTarget -> fields(target.selector)
        is PointTarget -> listOf("point = ${point(target)}")
    }

    /**
     * Both coordinates go into one quoted string; e.g. x "50%" and y "540" give "50%,540".
     */
    private fun point(p: PointTarget): String = quote("${p.x},${p.y}")

    /** The set fields of [s] as `name = value`; a relation nests its selector in parentheses. */
    private fun fields(s: Selector): List<String> = listOfNotNull(
        s.id?.let { "id = ${quote(it)}" },
        s.testTag?.let { "testTag = ${quote(it)}" },
        s.label?.let { "label = ${quote(it)}" },
        s.text?.let { "text = ${quote(it)}" },
        s.childOf?.let { "childOf = (${fields(it).joinToString(", ")})" },
        s.siblingOf?.let { "siblingOf = (${fields(it).joinToString(", ")})" },
        s.index?.let { "index = $it" },
    )

    /** A double-quoted string literal; backslash, quote and line breaks are escaped. */
    private fun quote(text: String): String = buildString {
        // Only these five characters are escaped, so a"b is written as "a\"b", and other control
        // characters pass through unchanged.
        append('"')
        for (c in text) {
            when (c) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(c)
            }
        }
        append('"')
    }
}
