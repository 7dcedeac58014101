// Stand-in for the host platform's TreeUtil: helpers for Swing trees.
package com.intellij.util.ui.tree;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static void expandAll(@NotNull JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }

  /** Expands the nodes above the given depth (the root is depth 0), so that depth shows. */
  public static void expand(@NotNull JTree tree, int levels) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      javax.swing.tree.TreePath path = tree.getPathForRow(row);
      if (path.getPathCount() - 1 < levels) tree.expandRow(row);
    }
  }

  /** Collapses every row below the given depth (0: all); the root is kept open when asked. */
  public static void collapseAll(@NotNull JTree tree, boolean keepSelectionLevel, int keepExpandedLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      if (tree.getPathForRow(row).getPathCount() - 1 > keepExpandedLevel || !tree.isRootVisible()) tree.collapseRow(row);
    }
  }

  /** Every path of the tree's model, depth first from the root, collapsed nodes included. */
  public static @NotNull java.util.List<javax.swing.tree.TreePath> treePathTraverser(@NotNull JTree tree) {
    java.util.List<javax.swing.tree.TreePath> paths = new java.util.ArrayList<>();
    Object root = tree.getModel().getRoot();
    if (root != null) addPaths(tree.getModel(), new javax.swing.tree.TreePath(root), paths);
    return paths;
  }

  private static void addPaths(javax.swing.tree.TreeModel model, javax.swing.tree.TreePath path, java.util.List<javax.swing.tree.TreePath> paths) {
    paths.add(path);
    Object node = path.getLastPathComponent();
    for (int i = 0; i < model.getChildCount(node); i++) addPaths(model, path.pathByAddingChild(model.getChild(node, i)), paths);
  }

  /** Removes the selected nodes from the tree's (default) model and selects the row at the first removed place. */
  public static void removeSelected(@NotNull JTree tree) {
    javax.swing.tree.TreePath[] paths = tree.getSelectionPaths();
    if (paths == null || !(tree.getModel() instanceof javax.swing.tree.DefaultTreeModel model)) return;
    int row = tree.getMinSelectionRow();
    for (javax.swing.tree.TreePath path : paths) {
      if (path.getLastPathComponent() instanceof javax.swing.tree.MutableTreeNode node && node.getParent() != null) {
        model.removeNodeFromParent(node);
      }
    }
    int rows = tree.getRowCount();
    if (rows > 0 && row >= 0) tree.setSelectionRow(Math.min(row, rows - 1));
  }

  /** The user object of a Swing tree node; any other object as it is. */
  public static @org.jetbrains.annotations.Nullable Object getUserObject(@org.jetbrains.annotations.Nullable Object node) {
    return node instanceof javax.swing.tree.DefaultMutableTreeNode ? ((javax.swing.tree.DefaultMutableTreeNode)node).getUserObject() : node;
  }

  /** Selects the node's path in the tree; done at once. */
  public static @NotNull com.intellij.openapi.util.ActionCallback selectInTree(@org.jetbrains.annotations.Nullable javax.swing.tree.DefaultMutableTreeNode node,
                                                                             boolean requestFocus, @NotNull JTree tree) {
    if (node != null) {
      javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(node.getPath());
      tree.setSelectionPath(path);
      tree.scrollPathToVisible(path);
      if (requestFocus) tree.requestFocusInWindow();
    }
    com.intellij.openapi.util.ActionCallback callback = new com.intellij.openapi.util.ActionCallback();
    callback.setDone();
    return callback;
  }

  /** Sorts the children of every node of the model by the comparator and reloads the model. */
  @SuppressWarnings("unchecked")
  public static void sort(@NotNull javax.swing.tree.DefaultTreeModel model, @NotNull java.util.Comparator<?> comparator) {
    sortChildren((javax.swing.tree.DefaultMutableTreeNode)model.getRoot(), (java.util.Comparator<Object>)comparator);
    model.reload();
  }

  private static void sortChildren(@org.jetbrains.annotations.Nullable javax.swing.tree.DefaultMutableTreeNode node, @NotNull java.util.Comparator<Object> comparator) {
    if (node == null) return;
    java.util.List<javax.swing.tree.DefaultMutableTreeNode> children = new java.util.ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) children.add((javax.swing.tree.DefaultMutableTreeNode)node.getChildAt(i));
    children.sort(comparator);
    node.removeAllChildren();
    for (javax.swing.tree.DefaultMutableTreeNode child : children) {
      node.add(child);
      sortChildren(child, comparator);
    }
  }
}
