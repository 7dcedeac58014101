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

public class PsiDirectoryNode extends AbstractTreeNode<PsiDirectory> {
  private final ViewSettings mySettings;

  public PsiDirectoryNode(Project project, @NotNull PsiDirectory value, @Nullable ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  public @Nullable VirtualFile getVirtualFile() {
    PsiDirectory directory = getValue();
    return directory == null ? null : directory.getVirtualFile();
  }

  public @Nullable ViewSettings getSettings() {
    return mySettings;
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    return List.of();
  }
}
