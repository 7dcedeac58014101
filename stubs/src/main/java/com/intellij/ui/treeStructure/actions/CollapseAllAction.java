// Stand-in for the host platform's CollapseAllAction: collapses every row of a tree.
package com.intellij.ui.treeStructure.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;

public class CollapseAllAction extends AnAction {
  protected final JTree myTree;

  public CollapseAllAction(@NotNull JTree tree) {
    myTree = tree;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    for (int row = myTree.getRowCount() - 1; row >= 0; row--) {
      myTree.collapseRow(row);
    }
  }
}
