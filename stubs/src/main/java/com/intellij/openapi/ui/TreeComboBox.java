// Stand-in for the host platform's TreeComboBox: a combo box whose rows are the nodes of a tree model, in tree order.
package com.intellij.openapi.ui;

import com.intellij.ui.SimpleColoredComponent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class TreeComboBox extends JComboBox<Object> {
  private final TreeModel myTreeModel;
  private final boolean myShowRootNode;

  public TreeComboBox(TreeModel model, boolean showRootNode) {
    myTreeModel = model;
    myShowRootNode = showRootNode;
    List<Object> rows = new ArrayList<>();
    Object root = model.getRoot();
    if (root instanceof TreeNode) collectRows((TreeNode)root, showRootNode, rows);
    setModel(new DefaultComboBoxModel<>(rows.toArray()));
  }

  private static void collectRows(TreeNode node, boolean addNode, List<Object> rows) {
    if (addNode) rows.add(node);
    Enumeration<? extends TreeNode> children = node.children();
    while (children.hasMoreElements()) collectRows(children.nextElement(), true, rows);
  }

  protected JTree createFakeTree() {
    JTree tree = new JTree(myTreeModel);
    tree.setRootVisible(myShowRootNode);
    return tree;
  }

  public interface CustomPresentation {
    void append(SimpleColoredComponent renderer, int index);

    Icon getIcon(int index, int flags);
  }
}
