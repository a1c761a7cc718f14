/*
 * Runs the tool's command line. start reads the `--name value` options into a StartOptions and
 * connects the in-app SDK when the backend and app call for it. It then feeds runCommand either
 * the words after the options or each split line of standard input. StartOptions carries the state
 * that all commands of one run share: the SDK connection, the device session and the input-ended
 * check. The run stops at the first nonzero exit code, and the SDK is released on both exits.
 */
package app.input

import java.io.BufferedReader
import java.io.PrintStream
import kotlin.system.exitProcess

/** The options given before the command. */
class StartOptions(val serial: String?, val app: String?, val backend: AccessibilityBackend) {
    /** The run's in-app SDK connection (`--backend IN_APP_SDK --app`); null otherwise, or when it failed. */
    internal var sdk: SdkStart? = null

    /** The run's device session, built by its first device command. */
    internal var device: DeviceSession? = null

    /** True once the start's input has ended (`record` stops then). */
    internal var inputEnded: () -> Boolean = { false }
}

/**
 * Printed by usage, which always returns exit code 2.
 */
private const val USAGE = "usage: [--serial SERIAL] [--app APP_ID] [--backend UIAUTOMATOR_SHELL|IN_APP_SDK] [COMMAND ARGS...]\n" +
    "  With no command, reads one command line per line of standard input.\n" +
    "  Commands: devices, check, record, and every device command (README)"

fun main(args: Array<String>) {
    exitProcess(start(args.toList(), System.`in`.bufferedReader(), System.out))
}

/**
 * Reads the options, then runs the command in the rest of [args], or else each command line of
 * [input] in turn, stopping at the first that fails. Returns the exit code.
 */
fun start(args: List<String>, input: BufferedReader, output: PrintStream): Int {
    var serial: String? = null
    var app: String? = null
    var backend = AccessibilityBackend.default
    var i = 0
    // Options come in pairs, and the first word not starting with "--" begins the command:
    // ["--serial", "abc", "devices"] leaves i at 2.
    while (i < args.size && args[i].startsWith("--")) {
        val value = args.getOrNull(i + 1)
        when {
            // An option at the very end, with no value after it, is a usage error.
            value == null -> return usage(output)
            args[i] == "--serial" -> serial = value
            args[i] == "--app" -> app = value
            args[i] == "--backend" -> backend = AccessibilityBackend.fromName(value)
            else -> return usage(output)
        }
        i += 2
    }
    val options = StartOptions(serial, app, backend)
    // The SDK is connected only when both the in-app backend and an app were given; otherwise sdk
    // stays null.
    if (backend == AccessibilityBackend.IN_APP_SDK && app != null) options.sdk = SdkStart.connect(serial, app, output)
    // InputLines, which starts the reader thread, is created on first use, either by reading
    // commands from input or by calling inputEnded.
    val lines = lazy { InputLines(input) }
    options.inputEnded = { lines.value.ended }
    // Words after the options make one command; without them every input line is split into its
    // own command.
    val commands = if (i < args.size) sequenceOf(args.drop(i)) else lines.value.lines.map(::splitCommandLine)
    for (words in commands.filter { it.isNotEmpty() }) {
        val code = runCommand(options, words, output)
        // On failure the SDK is released before returning, and later input lines are never run.
        if (code != 0) return code.also { options.sdk?.release() }
    }
    options.sdk?.release()
    return 0
}

/** Runs one command line ([words]: the name, then its arguments); returns its exit code. */
private fun runCommand(options: StartOptions, words: List<String>, output: PrintStream): Int {
    // Any exception from a command becomes an "error:" line and exit code 1.
    try {
        when (words[0]) {
            "devices" -> AdbDeviceFinder().listDevices().forEach { output.println("${it.serial}\t${it.state}") }
            "check" -> SdkStart.check(options, output)
            in DeviceCommands.names -> return DeviceCommands.run(options, words, output)
            "record" -> recordScript(options.sdk?.source ?: error("record needs --backend IN_APP_SDK --app APP_ID"), options.inputEnded, output)
            else -> {
                output.println("unknown command: ${words[0]}")
                return usage(output)
            }
        }
    } catch (e: Throwable) {
        output.println("error: ${e.message ?: e}")
        return 1
    }
    return 0
}

private fun usage(output: PrintStream): Int {
    output.println(USAGE)
    return 2
}

/** Splits a command line like a shell: on whitespace, with "double" or 'single' quotes around text with spaces. */
internal fun splitCommandLine(line: String): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null
    for (c in line) {
        when {
            // Inside quotes every character up to the matching quote is kept, the other quote kind
            // included: `"it's"` gives it's.
            quote != null -> if (c == quote) quote = null else word.append(c)
            // A quote starts a word even when empty, so '' yields an empty word, and `a"b c"d`
            // yields the single word ab cd.
            c == '"' || c == '\'' -> {
                quote = c
                inWord = true
            }
            c.isWhitespace() -> if (inWord) {
                words += word.toString()
                word.clear()
                inWord = false
            }
            else -> {
                word.append(c)
                inWord = true
            }
        }
    }
    // Also flushes a word whose closing quote is missing, so the rest of the line becomes that
    // word.
    if (inWord) words += word.toString()
    return words
}

/**
 * Reads a selector written as `key=value` pairs joined by commas, with the [SelectorKind] keys:
 * `id=login,index=1`. A relation takes a nested selector in parentheses: `text=OK,childOf=(id=dialog)`.
 */
internal fun parseSelector(text: String): Selector {
    var selector = Selector()
    for (part in splitTopLevel(text)) {
        // The key is the text before the first '=' and the value everything after it. A part with
        // no '=' gets an empty value.
        val key = part.substringBefore('=').trim()
        val value = part.substringAfter('=', "").trim()
        val kind = SelectorKind.entries.firstOrNull { it.key == key }
            ?: throw IllegalArgumentException("unknown selector key '$key' in '$text' (keys: ${SelectorKind.entries.joinToString { it.key }})")
        // Each part overrides only its own field, so a repeated key keeps its last value.
        selector = when (kind) {
            SelectorKind.ID -> selector.copy(id = value)
            SelectorKind.TEST_TAG -> selector.copy(testTag = value)
            SelectorKind.LABEL -> selector.copy(label = value)
            SelectorKind.TEXT -> selector.copy(text = value)
            // The parentheses are removed only when both are present, and the inner text is parsed
            // recursively: childOf=(id=dialog) gives childOf Selector(id = dialog).
            SelectorKind.CHILD_OF -> selector.copy(childOf = parseSelector(value.removeSurrounding("(", ")")))
            SelectorKind.SIBLING_OF -> selector.copy(siblingOf = parseSelector(value.removeSurrounding("(", ")")))
            SelectorKind.POSITION -> selector.copy(
                index = value.toIntOrNull() ?: throw IllegalArgumentException("index is not a number: '$value'"),
            )
        }
    }
    return selector
}

/** Reads a point written as `x,y`, in pixels or percent of the screen (`50%,80%`). */
internal fun parsePoint(text: String): PointTarget {
    // The coordinates stay strings as written, so "50%, 80%" becomes PointTarget("50%", "80%").
    val parts = text.split(',').map { it.trim() }
    require(parts.size == 2 && parts.none { it.isEmpty() }) { "a point is x,y: '$text'" }
    return PointTarget(parts[0], parts[1])
}

/** Splits on the commas that are outside parentheses. */
internal fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    // depth counts open parentheses, so in "text=OK,childOf=(id=a,text=b)" only the first comma
    // splits.
    text.forEachIndexed { i, c ->
        when {
            c == '(' -> depth++
            c == ')' -> depth--
            c == ',' && depth == 0 -> {
                parts += text.substring(start, i)
                start = i + 1
            }
        }
    }
    parts += text.substring(start)
    // Blank parts are dropped, so "a,,b," gives ["a", "b"].
    return parts.filter { it.isNotBlank() }
}
