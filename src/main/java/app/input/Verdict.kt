package app.input

/** A confirmed result, or a dismissed one carrying a set of names. */
internal sealed interface Verdict {
    data object Confirmed : Verdict

    /**
     * Not a data class, so two Dismissed values compare by identity, not by names.
     */
    class Dismissed(val names: Set<String>) : Verdict
}
