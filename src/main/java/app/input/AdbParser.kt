package app.input

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Timeout for short adb queries such as `adb forward --list`. */
internal val adbTimeout: Duration = 2.seconds

/**
 * Matches a `cmd package list packages -U` line: `package:<name> uid:<uid>`.
 */
private val packageUidRegex = Regex("""package:(\S+)\s+uid:(\d+)""")

/**
 * First `pkg/activity` component line for [packageName] in `query-activities --brief` output
 * whose text contains none of [PermissionRules.leakActivityNames] (case-insensitive).
 */
internal fun findPackageLine(out: String, packageName: String): String? =
    out.lineSequence()
        .map { it.trim() }
        .filter { isPathUnder(packageName, it) }
        .firstOrNull { line -> PermissionRules.leakActivityNames.none { line.contains(it, ignoreCase = true) } }

/**
 * Finds the uid owning a LISTEN socket on [port] in `/proc/net/tcp`-style output.
 */
internal fun findUidForPort(out: String, port: Int): String? {
    // `:%04X` = `:<port>` as the table prints it (hex, uppercase, zero-padded).
    val needle = ":%04X".format(port)
    // For example, port 8080 becomes the needle ":1F90".
    return out.lineSequence()
        .map { it.trim().split(Regex("\\s+")) }
        // whitespace-separated columns: `[1] local_address` (`:XXXX` suffix), `[3] st` (`0A` = LISTEN), `[7] uid`
        .firstOrNull { it.size > 7 && it[1].endsWith(needle) && it[3] == "0A" }
        ?.get(7)
}

/**
 * The leading trim keeps column indexes stable despite the table's leading spaces.
 */
private fun splitFields(line: String): List<String> = line.trim().split(Regex("""\s+"""))

/** Whether a row is a LISTEN socket (`0A`), and its local port. */
private fun isListening(fields: List<String>) = fields.size > 3 && fields[3] == "0A"
/**
 * The port is hex, so "0100007F:1F90" gives 8080; non-hex text gives null and the row is dropped.
 */
private fun parseLocalPort(fields: List<String>): Int? = fields[1].substringAfterLast(':').toIntOrNull(16)

/**
 * Rows from both tables are merged, and a port listed twice appears once.
 */
internal fun listListeningPorts(out: String): Set<Int> =
    out.lineSequence()
        .map { splitFields(it) }
        .filter(::isListening)
        .mapNotNull(::parseLocalPort)
        .toSet()

/**
 * matchEntire rejects lines with extra text around the package/uid pair.
 */
private fun matchPackageUid(line: String) = packageUidRegex.matchEntire(line.trim())
/**
 * The uid is compared as text, so "1000" and "01000" differ.
 */
private fun uidEquals(target: String, match: MatchResult) = match.groupValues[2] == target
private fun packageName(match: MatchResult) = match.groupValues[1]

/**
 * A shared uid yields several packages, in output order.
 */
internal fun packagesForUid(out: String, uid: String): List<String> =
    out.lineSequence()
        .mapNotNull { matchPackageUid(it) }
        .filter { uidEquals(uid, it) }
        .map { packageName(it) }
        .toList()

/**
 * A `[prefix]/...` line without spaces, i.e. a bare `pkg/activity` component.
 */
private fun isPathUnder(prefix: String, path: String) =
    path.startsWith("$prefix/") && !path.contains(' ')
