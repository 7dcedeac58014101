// Stand-in for the host platform's ListTreeTableModelOnColumns: a tree model whose table columns are given as column infos.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ListTreeTableModelOnColumns extends DefaultTreeModel implements TreeTableModel {
  private ColumnInfo[] myColumns;

  public ListTreeTableModelOnColumns(TreeNode root, ColumnInfo @NotNull [] columns) {
    super(root);
    myColumns = columns;
  }

  public ColumnInfo @NotNull [] getColumns() {
    return myColumns;
  }

  public void setColumns(ColumnInfo @NotNull [] columns) {
    myColumns = columns;
    nodeStructureChanged((TreeNode)getRoot());
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    // Always Object in this stub, unlike the platform class, which returns the column info's own
    // column class.
    return Object.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(Object node, int column) {
    return myColumns[column].valueOf(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isCellEditable(Object node, int column) {
    return myColumns[column].isCellEditable(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValueAt(Object aValue, Object node, int column) {
    myColumns[column].setValue(node, aValue);
  }

  /**
   * The tree is ignored in this stub, while the platform class keeps it.
   */
  @Override
  public void setTree(JTree tree) {
  }
}
