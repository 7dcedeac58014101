// Stand-in for the host platform's PsiDirectoryNode: the project-view node of a directory; its children are the nodes of the files in it that have PSI.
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

  /** The nodes of the directory's files and folders, as the project's directory helper makes them. */
  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    VirtualFile directory = getVirtualFile();
    VirtualFile[] files = directory == null ? null : directory.getChildren();
    if (files == null || getProject() == null) return List.of();
    return ProjectViewDirectoryHelper.getInstance(getProject()).createFileAndDirectoryNodes(List.of(files), getSettings());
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
