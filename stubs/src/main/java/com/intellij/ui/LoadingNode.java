// Stand-in for the host platform's LoadingNode: the tree node shown while the real children load.
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class LoadingNode extends DefaultMutableTreeNode {
  public LoadingNode() {
    super("loading...", false);
  }

  public LoadingNode(String text) {
    super(text, false);
  }
}
