/*
 * Draws debug target tree nodes whose user object is a DebugTargetEditor. Each node shows the
 * editor's current name with a controller icon, and that icon is layered with an
 * invalid-configuration marker when the editor reports problems.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.icons.AllIcons
import com.intellij.ui.IconManager
import icons.ClionExecutionIcons
import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

class DebugTargetCellRenderer : DefaultTreeCellRenderer() {
  companion object {
    private val debugTargetBrokenIcon = IconManager.getInstance().createLayered(
      ClionExecutionIcons.DebugTargetController,
      AllIcons.RunConfigurations.InvalidConfigurationLayer
    )
  }

  override fun getTreeCellRendererComponent(
    tree: JTree?,
    value: Any?,
    sel: Boolean,
    expanded: Boolean,
    leaf: Boolean,
    row: Int,
    hasFocus: Boolean
  ): Component {
    val userObject = ((value as? DefaultMutableTreeNode)?.userObject as? DebugTargetEditor)

    val text = userObject?.currentName() ?: ""

    // A node without an editor makes this comparison false, so it gets the broken icon and empty
    // text.
    leafIcon = when {
      userObject?.hasProblems == false -> ClionExecutionIcons.DebugTargetController
      else -> debugTargetBrokenIcon
    }

    // Passing the text instead of the node makes the superclass show the editor's name rather than
    // the node's toString.
    return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus)
  }
}
