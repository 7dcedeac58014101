// Stand-in for the host platform's TreeTable: a table whose first column is a tree; its rows are the
// tree's visible rows, and the tree's column is drawn by the tree's cell renderer.
package com.intellij.ui.treeStructure.treetable;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class TreeTable extends JTable {
  private final JTree tree;
  private final TreeTableModel treeTableModel;

  public TreeTable(@NotNull TreeTableModel treeTableModel) {
    this.treeTableModel = treeTableModel;
    this.tree = new JTree(treeTableModel);
    treeTableModel.setTree(tree);
    AbstractTableModel adapter = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return tree.getRowCount();
      }

      @Override
      public int getColumnCount() {
        return treeTableModel.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return treeTableModel.getColumnName(column);
      }

      @Override
      public Class<?> getColumnClass(int column) {
        return treeTableModel.getColumnClass(column);
      }

      @Override
      public Object getValueAt(int row, int column) {
        var path = tree.getPathForRow(row);
        return path == null ? null : treeTableModel.getValueAt(path.getLastPathComponent(), column);
      }
    };
    treeTableModel.addTreeModelListener(new TreeModelListener() {
      @Override public void treeNodesChanged(TreeModelEvent e) { adapter.fireTableDataChanged(); }
      @Override public void treeNodesInserted(TreeModelEvent e) { adapter.fireTableDataChanged(); }
      @Override public void treeNodesRemoved(TreeModelEvent e) { adapter.fireTableDataChanged(); }
      @Override public void treeStructureChanged(TreeModelEvent e) { adapter.fireTableDataChanged(); }
    });
    setModel(adapter);
    // the tree's column (of class TreeTableModel) shows each row as the tree's cell renderer draws its node
    setDefaultRenderer(TreeTableModel.class, (table, value, selected, focused, row, column) -> {
      Object node = tree.getPathForRow(row).getLastPathComponent();
      return tree.getCellRenderer().getTreeCellRendererComponent(tree, node, selected, tree.isExpanded(row), treeTableModel.isLeaf(node), row, focused);
    });
  }

  public @NotNull JTree getTree() {
    return tree;
  }

  public @NotNull TreeTableModel getTableModel() {
    return treeTableModel;
  }

  public void setRootVisible(boolean visible) {
    tree.setRootVisible(visible);
  }
}
