// Stand-in for the host platform's NodeRenderer: renders tree nodes by their presentation; here by their text.
package com.intellij.ide.util.treeView;

import javax.swing.tree.DefaultTreeCellRenderer;

public class NodeRenderer extends DefaultTreeCellRenderer {
}
