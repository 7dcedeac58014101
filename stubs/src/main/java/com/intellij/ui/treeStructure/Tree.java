// Stand-in for the host platform's Tree: a Swing tree.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
  public Tree() {
  }

  public Tree(TreeModel model) {
    super(model);
  }

  public Tree(javax.swing.tree.TreeNode root) {
    super(root);
  }

  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText();
  private boolean myPaintBusy;

  /** Whether the tree shows that its content is still being computed. */
  public void setPaintBusy(boolean paintBusy) {
    myPaintBusy = paintBusy;
    repaint();
  }

  public boolean isPaintBusy() {
    return myPaintBusy;
  }

  /** The text shown while the tree has no rows. */
  public @org.jetbrains.annotations.NotNull com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }
}
