/*
 * Joins each step's rendered script into one newline-separated text.
 */
package app.input

fun joinSteps(steps: List<RecordedStep>): String =
    steps.joinToString(separator = "\n") { it.toScript() }
