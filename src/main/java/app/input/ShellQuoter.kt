/*
 * Escapes one word for a POSIX shell, leaving words of plain characters bare and single-quoting
 * everything else.
 */
package app.input

/** Quotes one word for a POSIX shell command line. */
object ShellQuoter {
    private val safe = Regex("[A-Za-z0-9_@%+=:,./-]+")

    /** [s] as is when it holds only safe characters, else in single quotes (`'` becomes `'\''`). */
    fun quote(s: String): String = if (safe.matches(s)) s else "'" + s.replace("'", "'\\''") + "'"
}
