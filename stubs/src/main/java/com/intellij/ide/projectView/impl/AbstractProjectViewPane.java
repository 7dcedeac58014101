// Stand-in for the host platform's AbstractProjectViewPane: one pane of the project view, a tree whose selection the IDE's actions read.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.tree.TreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractProjectViewPane implements Disposable {
  protected final @NotNull Project myProject;
  protected JTree myTree;

  protected AbstractProjectViewPane(@NotNull Project project) {
    myProject = project;
  }

  public abstract @NotNull String getTitle();

  public abstract @NotNull Icon getIcon();

  public abstract @NotNull String getId();

  public abstract int getWeight();

  public abstract @NotNull JComponent createComponent();

  public abstract @NotNull SelectInTarget createSelectInTarget();

  public JTree getTree() {
    return myTree;
  }

  public TreePath @Nullable [] getSelectionPaths() {
    return myTree == null ? null : myTree.getSelectionPaths();
  }

  /** The value of the first selected node. */
  public @Nullable Object getSelectedElement() {
    TreePath[] paths = getSelectionPaths();
    return paths == null || paths.length == 0 ? null : getValueFromNode(paths[0].getLastPathComponent());
  }

  public PsiElement @NotNull [] getSelectedPSIElements() {
    List<PsiElement> result = new ArrayList<>();
    TreePath[] paths = getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) result.addAll(getElementsFromNode(path.getLastPathComponent()));
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  public PsiDirectory @NotNull [] getSelectedDirectories() {
    List<PsiDirectory> result = new ArrayList<>();
    for (PsiElement element : getSelectedPSIElements()) {
      if (element instanceof PsiDirectory) result.add((PsiDirectory)element);
    }
    return result.toArray(PsiDirectory.EMPTY_ARRAY);
  }

  public @NotNull List<PsiElement> getElementsFromNode(@Nullable Object node) {
    Object value = getValueFromNode(node);
    return value instanceof PsiElement ? Collections.singletonList((PsiElement)value) : Collections.emptyList();
  }

  /** The value of the tree node the Swing node holds. */
  public @Nullable Object getValueFromNode(@Nullable Object node) {
    Object object = TreeUtil.getUserObject(node);
    return object instanceof AbstractTreeNode ? ((AbstractTreeNode<?>)object).getValue() : object;
  }

  /**
   * This stub returns null for every data ID, while the platform pane provides its selected nodes
   * and PSI elements under the IDE's data keys.
   */
  public @Nullable Object getData(@NotNull String dataId) {
    return null;
  }

  @Override
  public void dispose() {
  }
}
