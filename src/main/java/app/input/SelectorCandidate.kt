package app.input

/**
 * One way to re-find a node: the [selector] and the [kind] of hint it relies on.
 */
data class SelectorCandidate(val selector: Selector, val kind: SelectorKind) {

  /**
   * `true` only when this candidate leans on [Selector.position], i.e. it resolves to "the
   * Nth match".
   */
  val isPosition: Boolean
    get() = kind == SelectorKind.POSITION
}
