/*
 * Shows a framework's headers folder as a directory node that claims every file at any depth under
 * it, as well as the folder itself.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

/**
 * A headers folder of a framework in the Xcode view; it holds every file under it.
 */
public class XcodeFrameworkHeadersNode extends PsiDirectoryNode {
  public XcodeFrameworkHeadersNode(Project project, @NotNull PsiDirectory directory, ViewSettings viewSettings) {
    super(project, directory, viewSettings);
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    VirtualFile directory = getVirtualFile();
    // Passing false means the directory counts as containing itself; a node with no virtual file
    // contains nothing.
    return directory != null && VfsUtilCore.isAncestor(directory, file, false);
  }
}
