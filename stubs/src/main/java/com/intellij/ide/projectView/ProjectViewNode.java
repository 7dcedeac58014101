// Stand-in for the host platform's ProjectViewNode: a project-view node, which may stand for a file.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectViewNode<Value> extends AbstractTreeNode<Value> {
  private final ViewSettings mySettings;

  protected ProjectViewNode(Project project, @NotNull Value value, @Nullable ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  public @Nullable VirtualFile getVirtualFile() {
    return null;
  }

  public final ViewSettings getSettings() {
    return mySettings;
  }

  /** Whether the file lies under this node; none by default. */
  public boolean contains(@NotNull VirtualFile file) {
    return false;
  }

  /** The files this node stands for: its own file, if it has one. */
  public @NotNull java.util.Collection<VirtualFile> getRoots() {
    VirtualFile file = getVirtualFile();
    return file == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(file);
  }

  public int getTypeSortWeight(boolean sortByType) {
    return getWeight();
  }

  public @Nullable Comparable<?> getSortKey() {
    return null;
  }

  public @Nullable Comparable<?> getTypeSortKey() {
    return null;
  }

  public @Nullable Comparable<?> getManualOrderKey() {
    return null;
  }

  /** Whether a file matching the condition may lie under the node (the view looks inside it for one). */
  public boolean canHaveChildrenMatching(com.intellij.openapi.util.Condition<? super com.intellij.psi.PsiFile> condition) {
    return true;
  }
}
