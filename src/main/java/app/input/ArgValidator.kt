/*
 * Rejects keep-list names that could break out of the quoted shell word or reach outside the data
 * folder. Each rule uses require, so the first broken rule throws an IllegalArgumentException.
 */
package app.input

/**
 * Checks a keep-list entry before it goes into the clear script's `! -path "./<name>"` tests:
 * it must stay one plain relative name inside the double quotes and the `sh -c` word.
 */
object ArgValidator {
    fun validate(arg: String) {
        require(arg.isNotEmpty()) { "keepFiles entry must not be empty" }
        require(arg.none { it in PermissionRules.shellMetaChars || it == '"' || it == '\'' || it.isWhitespace() || it.isISOControl() }) {
            "keepFiles entry '$arg' holds a quote, blank or shell character"
        }
        require(!arg.startsWith("/")) { "keepFiles entry '$arg' must be relative to the app's data folder" }
        // Only a whole ".." segment is refused: "a/../b" fails, while "a..b" and "./a" pass.
        require(arg.split('/').none { it == ".." }) { "keepFiles entry '$arg' must not leave the app's data folder" }
    }
}
