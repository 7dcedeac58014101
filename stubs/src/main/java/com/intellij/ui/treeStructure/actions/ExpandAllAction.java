// Stand-in for the host platform's ExpandAllAction: expands every row of a tree.
package com.intellij.ui.treeStructure.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;

public class ExpandAllAction extends AnAction {
  protected final JTree myTree;

  public ExpandAllAction(@NotNull JTree tree) {
    myTree = tree;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    for (int row = 0; row < myTree.getRowCount(); row++) {
      myTree.expandRow(row);
    }
  }
}
