// Stand-in for the host platform's XDebuggerTree: the debugger's variables and watches tree, its nodes under one root.
package com.intellij.xdebugger.impl.ui.tree;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class XDebuggerTree extends JTree {
  private final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode();

  public XDebuggerTree() {
    setModel(new javax.swing.tree.DefaultTreeModel(myRoot));
  }

  public @NotNull DefaultMutableTreeNode getRoot() {
    return myRoot;
  }
}
