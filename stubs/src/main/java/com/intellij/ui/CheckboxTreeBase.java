// Stand-in for the host platform's CheckboxTreeBase: a tree of CheckedTreeNodes whose check states
// spread to children and parents as its policy says, telling its listeners of each change.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub changes check states only through setNodeState and handles no clicks or keys, whereas
 * the platform's tree toggles a node's box when it is clicked or space is pressed.
 */
public class CheckboxTreeBase extends JTree {
  private final CheckPolicy myCheckPolicy;
  private final List<CheckboxTreeListener> myListeners = new ArrayList<>();

  public CheckboxTreeBase(CheckedTreeNode root, @NotNull CheckPolicy checkPolicy) {
    super(new DefaultTreeModel(root));
    myCheckPolicy = checkPolicy;
  }

  public void addCheckboxTreeListener(@NotNull CheckboxTreeListener listener) {
    myListeners.add(listener);
  }

  public void setNodeState(@NotNull CheckedTreeNode node, boolean checked) {
    changeNode(node, checked);
    if (checked ? myCheckPolicy.checkChildrenWithCheckedParent : myCheckPolicy.uncheckChildrenWithUncheckedParent) {
      setChildren(node, checked);
    }
    if (checked ? myCheckPolicy.checkParentWithCheckedChild : myCheckPolicy.uncheckParentWithUncheckedChild) {
      for (TreeNode parent = node.getParent(); parent instanceof CheckedTreeNode p; parent = p.getParent()) {
        boolean allChecked = true;
        for (int i = 0; i < p.getChildCount(); i++) {
          if (p.getChildAt(i) instanceof CheckedTreeNode c && !c.isChecked()) allChecked = false;
        }
        changeNode(p, allChecked);
      }
    }
  }

  private void setChildren(@NotNull CheckedTreeNode node, boolean checked) {
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChildAt(i) instanceof CheckedTreeNode child) {
        changeNode(child, checked);
        setChildren(child, checked);
      }
    }
  }

  private void changeNode(@NotNull CheckedTreeNode node, boolean checked) {
    if (node.isChecked() == checked) return;
    node.setChecked(checked);
    for (CheckboxTreeListener listener : myListeners) listener.nodeStateChanged(node);
  }

  public static class CheckPolicy {
    final boolean checkChildrenWithCheckedParent;
    final boolean uncheckChildrenWithUncheckedParent;
    final boolean checkParentWithCheckedChild;
    final boolean uncheckParentWithUncheckedChild;

    public CheckPolicy(boolean checkChildrenWithCheckedParent, boolean uncheckChildrenWithUncheckedParent,
                       boolean checkParentWithCheckedChild, boolean uncheckParentWithUncheckedChild) {
      this.checkChildrenWithCheckedParent = checkChildrenWithCheckedParent;
      this.uncheckChildrenWithUncheckedParent = uncheckChildrenWithUncheckedParent;
      this.checkParentWithCheckedChild = checkParentWithCheckedChild;
      this.uncheckParentWithUncheckedChild = uncheckParentWithUncheckedChild;
    }
  }
}
