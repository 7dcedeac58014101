// Stand-in for the host platform's TreeTableModel: a tree model whose nodes also have table columns.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
  int getColumnCount();

  String getColumnName(int column);

  Class<?> getColumnClass(int column);

  Object getValueAt(Object node, int column);

  boolean isCellEditable(Object node, int column);

  void setValueAt(Object aValue, Object node, int column);

  void setTree(JTree tree);
}
