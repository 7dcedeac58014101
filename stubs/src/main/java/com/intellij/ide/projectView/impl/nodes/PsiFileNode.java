// Stand-in for the host platform's PsiFileNode: the project-view node of a file.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public class PsiFileNode extends AbstractTreeNode<PsiFile> {
  /**
   * This stub drops viewSettings, while the platform node keeps them for its presentation.
   */
  public PsiFileNode(Project project, @NotNull PsiFile value, @Nullable ViewSettings viewSettings) {
    super(project, value);
  }

  public @Nullable VirtualFile getVirtualFile() {
    PsiFile file = getValue();
    return file == null ? null : file.getVirtualFile();
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    // This stub always returns an empty list, while the platform node lists an archive file's
    // contents as its children.
    return List.of();
  }

  /** Sorts file names by extension, ignoring case. */
  public static final class ExtensionSortKey implements Comparable<ExtensionSortKey> {
    private final @NotNull String myExtension;

    public ExtensionSortKey(@NotNull String extension) {
      myExtension = extension;
    }

    @Override
    public int compareTo(@NotNull ExtensionSortKey o) {
      return myExtension.compareToIgnoreCase(o.myExtension);
    }
  }
}
