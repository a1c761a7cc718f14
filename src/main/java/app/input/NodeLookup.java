/*
 * Looks up matching node indexes in a tree and labels them.
 */
package app.input;

import java.util.List;

public interface NodeLookup {
    List<Integer> findMatches(NodeTree tree, Selector selector, String text);

    String nodeLabel(NodeTree tree, int index);
}
