/*
 * Checks the hierarchy readers and the selector search. A uiautomator XML dump, a dumpsys activity
 * text dump and an SDK JSON reply are each turned into a NodeTree. A NodeTree is a flat list of
 * ViewNodes in pre-order, where every node points at its parent by list index and roots carry -1.
 * The XML tree is also written out and read back, and ViewFinder resolves Selectors against a
 * hand-built tree to list indices and bounds.
 */
package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HierarchyTest {
    @Test
    fun uiautomatorXmlBecomesPreOrderTreeAndRoundTrips() {
        // The first line is the banner uiautomator prints before the XML, so the parser must find
        // the XML after it. The system UI frame that follows the app's frame becomes a second
        // root.
        val dump = """UI hierchary dumped to: /dev/tty
            <?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation="0">
            <node index="0" text="" resource-id="" class="android.widget.FrameLayout" package="com.x" bounds="[0,0][1080,2400]">
              <node index="0" text="Sign in" resource-id="com.x:id/login" class="android.widget.Button" clickable="true" bounds="[40,163][400,283]" />
              <node index="1" text="" resource-id="com.x:id/name" class="android.widget.EditText" bounds="[40,300][1040,400]" />
            </node>
            <node index="0" class="android.widget.FrameLayout" package="com.android.systemui" visible-to-user="false" bounds="[0,2200][1080,2400]" />
            </hierarchy>"""
        val tree = HierarchyParser.parse(dump)!!
        // Pre-order numbering: the app frame is 0, its button and edit text are 1 and 2, and the
        // system UI frame, a root, is 3.
        assertEquals(listOf(-1, 0, 0, -1), tree.nodes.map { it.parentIndex })
        assertEquals(listOf(0, 3), tree.rootIndices)
        assertEquals(Bounds(40, 163, 400, 283), tree.nodeAt(1).bounds)
        // Clickable comes from the attribute. Editable comes from the EditText class with no
        // attribute. visible-to-user="false" makes the node invisible.
        assertTrue(tree.nodeAt(1).clickable && tree.nodeAt(2).editable && !tree.nodeAt(3).visible)
        // Serializing and parsing again must give an equal node list, so every field the parser
        // fills has to survive the round trip.
        assertEquals(tree.nodes, XmlSerializer.parse(XmlSerializer.serialize(tree))!!.nodes)
    }

    @Test
    fun dumpsysActivityTopKeepsIdViewsWithAbsoluteBounds() {
        val dump = """
            TASK com.x id=12
              ACTIVITY com.x/.Main 1a2b pid=123
                View Hierarchy:
                  DecorView@5f1{dfd V.E...... R....... 0,0-1080,2400}
                    android.widget.FrameLayout{8f3a1c V.E...... ........ 0,63-1080,2280 #1020002 android:id/content}
                      android.widget.Button{2b1d V.ED..C.. ........ 40,100-400,220 #7f0a0042 com.x:id/login}
                      android.view.View{77 V.ED..... ........ 0,0-0,0 #7f0a0043 com.x:id/gone}
        """.trimIndent()
        // Only views with a resource id are kept: the DecorView has none. The view with bounds
        // 0,0-0,0 is not kept either, despite its id.
        val tree = HierarchyParser.parseLines(dump)!!
        assertEquals(listOf("android:id/content", "com.x:id/login"), tree.nodes.map { it.resourceId })
        // Bounds become absolute by adding the parents' offsets. The button's 40,100-400,220 sits
        // under the content frame at 0,63, inside the DecorView at 0,0, which gives top 100 + 63 =
        // 163 and bottom 220 + 63 = 283.
        assertEquals(Bounds(40, 163, 400, 283), tree.nodeAt(1).bounds)
    }

    @Test
    fun selectorsMatchByIdTextIndexAndChildOf() {
        // Every node is 100 wide and 50 tall and starts at top, so the bounds alone tell the nodes
        // apart in the assertions.
        fun node(parent: Int, id: String = "", text: String = "", top: Int = 0) =
            ViewNode(text = text, resourceId = id, bounds = Bounds(0, top, 100, top + 50), parentIndex = parent)
        val tree = NodeTree(
            listOf(
                node(-1),
                node(0, id = "com.x:id/list"),
                node(1, id = "com.x:id/row", text = "Item", top = 100),
                node(1, id = "com.x:id/row", text = "Item", top = 200),
                node(0, id = "com.x:id/dialog"),
                node(4, id = "com.x:id/ok", text = "OK", top = 300),
                node(0, text = "OK", top = 400),
            ),
        )
        fun find(selector: Selector) = ViewFinder.findCandidates(tree, selector)
        assertEquals(listOf(5), find(Selector(id = "ok")))
        // The short id and the full resource id find the same single node.
        assertEquals(listOf(5), find(Selector(id = "com.x:id/ok")))
        assertEquals(listOf(5, 6), find(Selector(text = "OK")))
        // childOf keeps only matches under a node that matches the inner selector. Node 6, a child
        // of the root, drops out, and node 5 under the dialog stays.
        assertEquals(listOf(5), find(Selector(text = "OK", childOf = Selector(id = "dialog"))))
        // index picks among the matches in list order. The two "Item" rows are nodes 2 and 3, so
        // index 1 gives node 3 at top 200. Index 2 is past the end and gives null.
        assertEquals(Bounds(0, 200, 100, 250), ViewFinder.findBounds(tree, Selector(text = "Item", index = 1)))
        assertNull(ViewFinder.findBounds(tree, Selector(text = "Item", index = 2)))
    }

    @Test
    fun sdkDumpUnchangedReplyKeepsEarlierToken() {
        // The JSON reply nests children inside each node and gives bounds as four numbers.
        // "enabled" arrives as the string "false" and still reads as false.
        val first = DumpResponseParser.parseHierarchy(
            Json.parseToJsonElement(
                """{"tok":"t1","unchanged":false,"tree":{"truncated":true,"truncatedReason":"node limit","roots":[
                   {"className":"android.widget.FrameLayout","bounds":[0,0,1080,2400],"children":[
                     {"className":"android.widget.TextView","text":"Hi","enabled":"false","bounds":[0,0,100,50]}]}]}}""",
            ),
        )
        val tree = first.tree!!
        assertEquals("t1", tree.token)
        // truncatedReason is kept as the tree's truncationReason, next to the token taken from
        // "tok".
        assertEquals("node limit", tree.truncationReason)
        assertEquals(listOf(-1, 0), tree.nodes.map { it.parentIndex })
        assertEquals(false, tree.nodeAt(1).enabled)

        // An unchanged reply carries no tree but still a token. That token equals the earlier
        // tree's, so the caller can keep using the tree it has.
        val second = DumpResponseParser.parseHierarchy(Json.parseToJsonElement("""{"tok":"t1","unchanged":true}"""))
        assertTrue(second.unchanged)
        assertNull(second.tree)
        assertEquals(tree.token, second.token)

        // Bounds with two numbers instead of four make the parse throw the driver's exception
        // instead of yielding a node.
        assertFailsWith<DevtoolAndroidDriverException> {
            DumpResponseParser.parseHierarchy(Json.parseToJsonElement("""{"tok":"t2","tree":{"roots":[{"bounds":[1,2]}]}}"""))
        }
    }
}
