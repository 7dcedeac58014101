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
}
