package app.input

/**
 * HierarchyParser — pure parsers for UI hierarchy dumps: the `/dump` XML form
 * and the indentation-based view-dump text form. The parse keeps no mutable
 * state.
 */
object HierarchyParser {
  /**
   * This is a single shared instance; isNonEmpty depends on comparing by identity.
   */
  val emptyHierarchy: NodeTree = NodeTree(emptyList())

  /**
   * The check compares identity with the shared empty instance, so any other NodeTree counts as
   * non-empty, even one with no nodes.
   */
  fun isNonEmpty(value: NodeTree): Boolean = value !== emptyHierarchy

  /**
   * Extract the hierarchy XML from a raw dump.
   * Handles the format: `<hierarchy><node index="0" text="..." resource-id="..." class="..." bounds="[...][...]" .../></hierarchy>`
   *
   * @param dump The raw XML dump output from `uiautomator dump`
   * @return The XML from `<hierarchy` on, or null if none was found
   */
  fun extractHierarchyXml(dump: String): String? {
    // Find the start of the XML. /dump output can have leading text,
    // so we need to skip to the actual XML.
    val xmlStart = dump.indexOf("<hierarchy")
    if (xmlStart < 0) return null

    // The closing tag is searched for only after the opening one.
    val xmlEnd = dump.indexOf("</hierarchy>", xmlStart)
    if (xmlEnd >= 0) {
      return dump.substring(xmlStart, xmlEnd + "</hierarchy>".length)
    }

    // Without a closing `</hierarchy>`, end at the first self-closing tag.
    val compactEnd = dump.indexOf("/>", xmlStart)
    // The result runs only through the first `/>` after the opening tag.
    if (compactEnd >= 0) {
      return dump.substring(xmlStart, compactEnd + 2)
    }

    return null
  }

  /** Parse a /dump XML string into a NodeTree, or null if it holds no hierarchy. */
  fun parse(dump: String): NodeTree? {
    val xml = extractHierarchyXml(dump) ?: return null
    return XmlSerializer.parse(xml)
  }

  /**
   * Parse an indentation-based view dump into a [NodeTree].
   *
   * Each line is formatted as:
   * ```
   * <indent><ClassName>{<flags> .. <left>,<top>-<right>,<bottom> <resourceId?> ...}
   * ```
   * Bounds in the dump are relative to the parent view; the parser
   * accumulates them down the indentation tree to produce ABSOLUTE
   * coordinates for each View. Only views with a resource-id are emitted, and
   * views whose accumulated bounds collapsed to a zero-area rect are skipped.
   *
   * Returns null if no view was emitted.
   */
  fun parseLines(dump: String): NodeTree? {
    val stack = ArrayList<DumpsysViewFrame>()
    val emittedNodes = ArrayList<ViewNode>()

    dump.lineSequence().forEach { line ->
      val parsed = parseNodeLine(line) ?: return@forEach
      // Frames at the same or deeper indent belong to earlier siblings and their subtrees. Popping
      // them leaves the nearest shallower line, the parent, on top.
      while (stack.isNotEmpty() && stack.last().indent >= parsed.indent) {
        stack.removeAt(stack.lastIndex)
      }
      val parentAbs = stack.lastOrNull()?.bounds
      val absLeft = (parentAbs?.left ?: 0) + parsed.localBounds.left
      val absTop = (parentAbs?.top ?: 0) + parsed.localBounds.top
      // Right and bottom are offset by the parent's left and top, not its right and bottom. With a
      // parent at 100,200 and child local bounds 10,20-50,60, the result is 110,220-150,260.
      val absRight = (parentAbs?.left ?: 0) + parsed.localBounds.right
      val absBottom = (parentAbs?.top ?: 0) + parsed.localBounds.bottom
      val absoluteBounds = Bounds(absLeft, absTop, absRight, absBottom)
      // Every parsed line is pushed, including ones without a resource-id, so containers without
      // an id still offset their descendants.
      stack += DumpsysViewFrame(parsed.indent, absoluteBounds)

      val resourceId = parsed.resourceId ?: return@forEach
      // Skip zero-area (collapsed) rects.
      if (absoluteBounds.width <= 0 || absoluteBounds.height <= 0) return@forEach

      emittedNodes += ViewNode(
        text = "",
        resourceId = resourceId,
        className = parsed.className,
        packageName = "",
        contentDescription = "",
        clickable = false,
        scrollable = false,
        enabled = true,
        visible = false,
        checkable = false,
        checked = false,
        selected = false,
        bounds = absoluteBounds.toNodeBounds(),
      )
    }

    // The result is null rather than an empty tree when nothing qualified.
    return if (emittedNodes.isNotEmpty()) NodeTree(emittedNodes) else null
  }

  /** Node bounds for these dump bounds; any negative edge yields the empty bounds. */
  private fun Bounds.toNodeBounds(): Bounds {
    // A view partly off-screen to the left or top gets empty node bounds, not clipped ones.
    return if (minOf(left, top, right, bottom) < 0) {
      Bounds.EMPTY
    } else {
      this
    }
  }

  // One parsed view line: indent depth, the class name (text before the brace),
  // the bounds RELATIVE to the parent, and the resource-id (null when absent).
  // [parseLines] accumulates the bounds into absolute coordinates.
  fun parseNodeLine(line: String): DumpsysViewLine? {
    // Depth = number of leading spaces.
    var indent = 0
    // Only spaces count toward depth; a tab ends the indent.
    while (indent < line.length && line[indent] == ' ') indent++
    val afterIndent = line.substring(indent)

    val openBrace = afterIndent.indexOf('{')
    // A line with no brace, or with the brace first (no class name), is not a view line.
    if (openBrace <= 0) return null
    val className = afterIndent.substring(0, openBrace).trim()
    if (className.isBlank()) return null

    // Inside the braces: "<flags> <left>,<top>-<right>,<bottom> [resId] ...".
    val bodyEnd = afterIndent.indexOf('}', openBrace).takeIf { it > openBrace } ?: afterIndent.length
    // Without a closing brace, the body runs to the end of the line.
    val body = afterIndent.substring(openBrace + 1, bodyEnd)

    // A line without bounds is skipped entirely, so it also never becomes a parent frame.
    val boundsMatch = PermissionRules.boundsRegex.find(body) ?: return null
    val left = boundsMatch.groupValues[1].toInt()
    val top = boundsMatch.groupValues[2].toInt()
    val right = boundsMatch.groupValues[3].toInt()
    val bottom = boundsMatch.groupValues[4].toInt()
    val resourceId = PermissionRules.resourceIdRegex.find(body)?.value

    return DumpsysViewLine(indent, className, Bounds(left, top, right, bottom), resourceId)
  }
}
