// Stand-in for the host platform's StructureTreeModel: a Swing tree model of a tree structure; here the nodes are built at
// once, each holding its element as user object.
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import java.util.Comparator;

public class StructureTreeModel<S extends AbstractTreeStructure> extends DefaultTreeModel {
  private @Nullable Comparator<? super NodeDescriptor<?>> myComparator;

  public StructureTreeModel(@NotNull S structure, @NotNull Disposable parent) {
    super(node(structure, structure.getRootElement()));
  }

  private static DefaultMutableTreeNode node(AbstractTreeStructure structure, Object element) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
    for (Object child : structure.getChildElements(element)) {
      node.add(node(structure, child));
    }
    return node;
  }

  /** The order of sibling nodes; kept, the nodes stay in the structure's order here. */
  public void setComparator(@Nullable Comparator<? super NodeDescriptor<?>> comparator) {
    myComparator = comparator;
  }
}
