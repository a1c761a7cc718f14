package app.input

/**
 * Offers several ways to re-find one node on a later run.
 *
 * Every candidate is checked with [NodeLookup.findMatches] before it is offered.
 */
internal class SelectorCandidateFinder(
  private val lookup: NodeLookup,
  private val command: String,
) {

  /** Ordered best-first; see [isRelated] for when two different nodes name the same one. */
  fun findCandidates(tree: NodeTree, node: Int): List<SelectorCandidate> {
    val parts = tree.buildSelectorParts(node)
    val unconditional = toCandidates(tree, node, parts)
    if (unconditional.isNotEmpty()) return unconditional

    // None of the node's own selectors identifies it; try selectors of descendants whose
    // nearest container is this node.
    val distinguishedByChild = findDescendantCandidates(tree, node)
    if (distinguishedByChild.isNotEmpty()) return distinguishedByChild

    // Only selectors matching several nodes can be narrowed by a parent, a sibling or a position.
    val ambiguous = parts.filter { lookup.findMatches(tree, it.second, command).size > 1 }
    val inRelative = ambiguous.firstNotNullOfOrNull { (_, own) ->
      findChildOfCandidate(tree, node, own) ?: findNearestCandidate(tree, node, own)
    }
    // Without an ambiguous selector of its own, the node-label selector is used only when no
    // relative candidate was found.
    val ownSelector = ambiguous.firstOrNull()?.second
      ?: Selector(label = lookup.nodeLabel(tree, node)).takeIf { inRelative == null }
    return listOfNotNull(inRelative, ownSelector?.let { findPositionCandidate(tree, node, it) })
      .distinctBy { it.selector }
  }

  private fun toCandidates(
    tree: NodeTree,
    node: Int,
    parts: List<Pair<SelectorKind, Selector>>,
  ): List<SelectorCandidate> {
    return parts.filter { (_, selector) -> matchesAll(tree, lookup.findMatches(tree, selector, command), node) }
      .map { (kind, selector) -> SelectorCandidate(selector, kind) }
  }

  /**
   * `true` when the matches resolve onto [node]: all of them for a group node, otherwise the
   * single match.
   */
  private fun matchesAll(tree: NodeTree, matches: List<Int>, node: Int): Boolean {
    return if (tree.nodeAt(node).group) {
      // The isNotEmpty check is needed because all() is true for an empty list.
      matches.isNotEmpty() && matches.all { isRelated(tree, it, node) }
    } else {
      // A non-group node needs exactly one match that resolves to it; zero or several matches
      // reject the selector.
      matches.singleOrNull()?.let { isRelated(tree, it, node) } == true
    }
  }

  private fun findDescendantCandidates(tree: NodeTree, node: Int): List<SelectorCandidate> {
    // Only indices after node are scanned, and at most three distinct selectors are kept.
    return ((node + 1) until tree.nodes.size).asSequence()
      .filter { tree.isAncestor(it, node) && findContainerIndex(tree, it) == node }
      .flatMap { toCandidates(tree, it, tree.buildSelectorParts(it)) }
      .distinctBy { it.selector }
      .take(3)
      .toList()
  }

  /** The nearest node at or above [node] that is editable, checkable or scrollable; -1 if none. */
  private fun findContainerIndex(tree: NodeTree, node: Int): Int {
    var current = node
    // The walk stops at a negative parent index, so a chain without a container gives -1.
    while (current >= 0) {
      val candidate = tree.nodeAt(current)
      if (
        candidate.editable ||
        candidate.checkable ||
        candidate.scrollable
      ) {
        return current
      }
      current = candidate.parentIndex
    }
    return -1
  }

  private fun NodeTree.buildSelectorParts(node: Int): List<Pair<SelectorKind, Selector>> {
    val current = nodeAt(node)
    val id = current.resourceId.substringAfterLast('/').takeIf(String::isNotBlank)
    // A description equal to the id is skipped so the same value is not offered twice.
    val contentDescription = current.contentDescription.takeIf { it.isNotBlank() && it != id }
    val text = current.text.trim().takeIf(String::isNotEmpty)
    // Interactive nodes are described by their hint; the others by their class name.
    val interactive = current.clickable || current.longClickable
    val className = current.className.trim().takeIf(String::isNotEmpty)
      ?.takeIf { !interactive }
    // A blank hint falls back to the placeholder.
    val hint = current.hint.takeIf(String::isNotBlank) ?: current.placeholder
    val hintText = hint.trim().takeIf(String::isNotEmpty)?.takeIf { interactive }

    return listOfNotNull(
      id?.let { SelectorKind.ID to Selector(id = it) },
      contentDescription?.let { SelectorKind.TEST_TAG to Selector(testTag = it) },
      text?.let { SelectorKind.LABEL to Selector(label = it) },
      hintText?.let { SelectorKind.LABEL to Selector(label = it) },
      className?.let { SelectorKind.TEXT to Selector(text = it) },
    )
  }

  private fun findChildOfCandidate(tree: NodeTree, node: Int, own: Selector): SelectorCandidate? {
    var ancestor = tree.nodeAt(node).parentIndex
    while (ancestor >= 0) {
      val parentSelector = tree.buildSelectorParts(ancestor).asSequence().map { it.second }
        .firstOrNull { lookup.findMatches(tree, it, command).singleOrNull() == ancestor }
      if (parentSelector == null) {
        ancestor = tree.nodeAt(ancestor).parentIndex
        continue
      }
      // Only the nearest ancestor with a unique selector is tried; if the combined selector fails,
      // higher ancestors are not tried.
      val selector = own.copy(childOf = parentSelector)
      return selector.takeIf { matchesAll(tree, lookup.findMatches(tree, it, command), node) }
        ?.let { SelectorCandidate(it, SelectorKind.CHILD_OF) }
    }
    return null
  }

  private fun findNearestCandidate(tree: NodeTree, node: Int, own: Selector): SelectorCandidate? {
    val parentIndex = tree.nodeAt(node).parentIndex
    if (parentIndex < 0) return null
    val bounds = tree.nodeAt(node).bounds
    return tree.childIndices(parentIndex)
      .filterNot { it == node }
      .sortedBy { index -> squaredDistance(tree.nodeAt(index).bounds, bounds) }
      .firstNotNullOfOrNull { sibling ->
        tree.buildSelectorParts(sibling).asSequence().map { it.second }
          .firstOrNull { lookup.findMatches(tree, it, command).singleOrNull() == sibling }?.let { siblingSelector ->
            own.copy(siblingOf = siblingSelector)
              .takeIf { matchesAll(tree, lookup.findMatches(tree, it, command), node) }
              ?.let { SelectorCandidate(it, SelectorKind.SIBLING_OF) }
          }
      }
  }

  private fun findPositionCandidate(tree: NodeTree, node: Int, own: Selector): SelectorCandidate? {
    val matches = lookup.findMatches(tree, own, command)
    // The position is the node's index among the matches, e.g. the third match gives position 2.
    val index = matches.indexOfFirst { isRelated(tree, it, node) }.takeIf { it >= 0 } ?: return null
    return SelectorCandidate(own.copy(index = index), SelectorKind.POSITION)
  }

  /**
   * `true` when [a] and [b] stand for the same target: the same node, the same bounds, [a]
   * inside container [b], or an ancestor/descendant pair whose bounds each contain the
   * other's center.
   */
  private fun isRelated(tree: NodeTree, a: Int, b: Int): Boolean {
    if (a == b) return true
    // This is not symmetric: the container clause only holds when a lies inside b.
    return tree.nodeAt(a).bounds == tree.nodeAt(b).bounds || (
      (tree.isAncestor(a, b) && findContainerIndex(tree, a) == b) ||
        (tree.isAncestor(a, b) || tree.isAncestor(b, a)) &&
        tree.nodeAt(a).bounds.contains(tree.nodeAt(b).bounds.centerX, tree.nodeAt(b).bounds.centerY) &&
        tree.nodeAt(b).bounds.contains(tree.nodeAt(a).bounds.centerX, tree.nodeAt(a).bounds.centerY)
      )
  }

  /** Squared distance between the centers of [a] and [b]. */
  private fun squaredDistance(a: Bounds, b: Bounds): Long {
    // The squares are taken as Long; a 50000 px offset squared is 2.5e9, past Int's maximum.
    val dx = (a.centerX - b.centerX).toLong()
    val dy = (a.centerY - b.centerY).toLong()
    return dx * dx + dy * dy
  }

  private companion object
}
