package com.jetbrains.cidr.meson.toolwindow.tree

import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Shows a node's icon and text, then its description greyed; a disabled node is greyed all through.
 */
internal class MesonCommandsTreeCellRenderer : ColoredTreeCellRenderer() {
  override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean,
                                     row: Int, hasFocus: Boolean) {
    val action = (value as? DefaultMutableTreeNode)?.userObject as? MesonCommandsTreeAction ?: return
    icon = action.icon
    append(action.text, if (action.isEnabled) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES)
    append("  " + action.description, SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }
}
