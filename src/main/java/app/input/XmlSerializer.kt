/*
 * Reads and writes uiautomator-style XML hierarchies with the JDK's DOM parser and transformer.
 * [parse] walks the node elements depth-first and appends each one before its children, so indices
 * follow pre-order and each child stores its parent's index. [serialize] rebuilds the nesting from
 * those parent indices. Only the attributes uiautomator uses are mapped; label, placeholder,
 * detail and status are neither read nor written.
 */
package app.input

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Converts between the uiautomator XML dump (`<hierarchy><node ... bounds="[l,t][r,b]">`)
 * and a [NodeTree]. Each top-level `<node>` is a root; nesting gives the parents, in pre-order.
 */
object XmlSerializer {

    /**
     * Matches a whole bounds string such as [0,63][1080,210], negatives allowed; any other text
     * leaves the node without bounds.
     */
    private val BOUNDS = Regex("\\[(-?\\d+),(-?\\d+)]\\[(-?\\d+),(-?\\d+)]")

    /** Parses a `<hierarchy>` document, or returns null when it isn't well-formed XML. */
    fun parse(xml: String): NodeTree? {
        val doc = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (e: SAXException) {
            // Only a parse error gives null here; other exceptions propagate.
            return null
        }
        val nodes = ArrayList<ViewNode>()
        // Only direct node children of the document element become roots; text and elements with
        // other tags are skipped.
        childNodes(doc.documentElement).forEach { addNode(it, -1, nodes) }
        return NodeTree(nodes)
    }

    /** Writes [tree] as a uiautomator-style `<hierarchy>` document. */
    fun serialize(tree: NodeTree): String {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = doc.createElement("hierarchy")
        root.setAttribute("rotation", "0")
        doc.appendChild(root)
        val elements = HashMap<Int, Element>()
        // Parents come earlier in the list, so their element already exists; a parent index not in
        // the map, -1 included, attaches the node to the hierarchy element.
        tree.nodes.forEachIndexed { i, node ->
            val parent = elements[node.parentIndex] ?: root
            // The index attribute is the child's position under its parent, the number of children
            // already there; e.g. a third child gets 2.
            val e = toElement(doc, node, parent.childNodes.length)
            parent.appendChild(e)
            elements[i] = e
        }
        val out = StringWriter()
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.STANDALONE, "yes")
        }.transform(DOMSource(doc), StreamResult(out))
        return out.toString()
    }

    /**
     * Keeps only elements named node, dropping whitespace text and any other tag.
     */
    private fun childNodes(e: Element): List<Element> =
        (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }.filter { it.tagName == "node" }

    private fun addNode(e: Element, parent: Int, out: MutableList<ViewNode>) {
        val index = out.size
        // DOM returns an empty string for an absent attribute, so missing text, ids and the like
        // become "", as in the JSON defaults.
        val className = e.getAttribute("class")
        out += ViewNode(
            text = e.getAttribute("text"),
            resourceId = e.getAttribute("resource-id"),
            className = className,
            packageName = e.getAttribute("package"),
            contentDescription = e.getAttribute("content-desc"),
            hint = e.getAttribute("hint"),
            clickable = flag(e, "clickable", false),
            longClickable = flag(e, "long-clickable", false),
            focusable = flag(e, "focusable", false),
            focused = flag(e, "focused", false),
            scrollable = flag(e, "scrollable", false),
            checkable = flag(e, "checkable", false),
            checked = flag(e, "checked", false),
            enabled = flag(e, "enabled", true),
            selected = flag(e, "selected", false),
            editable = className.contains("EditText"),
            visible = flag(e, "visible-to-user", true),
            bounds = BOUNDS.matchEntire(e.getAttribute("bounds"))
                ?.groupValues?.let { Bounds(it[1].toInt(), it[2].toInt(), it[3].toInt(), it[4].toInt()) }
                ?: Bounds.EMPTY,
            parentIndex = parent,
        )
        childNodes(e).forEach { addNode(it, index, out) }
    }

    /**
     * An absent attribute takes the default; a present one is true only when it is exactly "true".
     */
    private fun flag(e: Element, name: String, default: Boolean): Boolean =
        if (e.hasAttribute(name)) e.getAttribute(name) == "true" else default

    private fun toElement(doc: Document, n: ViewNode, index: Int): Element = doc.createElement("node").apply {
        setAttribute("index", index.toString())
        setAttribute("text", n.text)
        setAttribute("resource-id", n.resourceId)
        setAttribute("class", n.className)
        setAttribute("package", n.packageName)
        setAttribute("content-desc", n.contentDescription)
        setAttribute("hint", n.hint)
        setAttribute("checkable", n.checkable.toString())
        setAttribute("checked", n.checked.toString())
        setAttribute("clickable", n.clickable.toString())
        setAttribute("enabled", n.enabled.toString())
        setAttribute("focusable", n.focusable.toString())
        setAttribute("focused", n.focused.toString())
        setAttribute("scrollable", n.scrollable.toString())
        setAttribute("long-clickable", n.longClickable.toString())
        setAttribute("selected", n.selected.toString())
        setAttribute("visible-to-user", n.visible.toString())
        // Written for every node, even one without bounds.
        setAttribute("bounds", "[${n.bounds.left},${n.bounds.top}][${n.bounds.right},${n.bounds.bottom}]")
    }
}
