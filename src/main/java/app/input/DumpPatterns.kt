package app.input

/** Patterns of a `dumpsys activity top` view line. */
object DumpPatterns {
    /** `left,top-right,bottom`, each possibly negative. */
    val BOUNDS_BODY_REGEX = Regex("(-?\\d+),(-?\\d+)-(-?\\d+),(-?\\d+)")

    /** A whole resource id, `pkg:id/name`. */
    val RESOURCE_ID_REGEX = Regex("[A-Za-z0-9_.]+:id/[A-Za-z0-9_.]+")
}
