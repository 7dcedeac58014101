// Stand-in for the host platform's PsiDirectoryNode: the project-view node of a directory; without a project view it lists no children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public class PsiDirectoryNode extends com.intellij.ide.projectView.ProjectViewNode<PsiDirectory> {
  public PsiDirectoryNode(Project project, @NotNull PsiDirectory value, @Nullable ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    PsiDirectory directory = getValue();
    return directory == null ? null : directory.getVirtualFile();
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    return List.of();
  }

  private @Nullable PsiFileSystemItemFilter myFilter;

  public PsiDirectoryNode(Project project, @NotNull PsiDirectory value, @Nullable ViewSettings viewSettings, @Nullable PsiFileSystemItemFilter filter) {
    this(project, value, viewSettings);
    myFilter = filter;
  }

  /** Decides which files and folders the node shows; null shows all. */
  public @Nullable PsiFileSystemItemFilter getFilter() {
    return myFilter;
  }
}
