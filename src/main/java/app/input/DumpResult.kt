package app.input

/**
 * Result of a single dump call. [tree] may be null; [unchanged] tells whether the UI tree
 * stayed the same, and [token] tags the reported layout.
 */
class DumpResult(val tree: NodeTree?, val token: String, val unchanged: Boolean) {
    /**
     * This string uses a different type name from the class.
     */
    override fun toString(): String = "DevtoolAndroidDumpResult(tree=$tree, token=$token, unchanged=$unchanged)"
    /**
     * Fields are combined with the usual multiplier of 31, and a null tree counts as 0.
     */
    override fun hashCode(): Int { var r = tree?.hashCode() ?: 0; r = 31 * r + token.hashCode(); r = 31 * r + unchanged.hashCode(); return r }
    /**
     * Equality is structural over all three fields, matching hashCode.
     */
    override fun equals(other: Any?): Boolean = when { this === other -> true; other !is DumpResult -> false
        tree != other.tree -> false
        token != other.token -> false
        unchanged != other.unchanged -> false
        else -> true }
}
