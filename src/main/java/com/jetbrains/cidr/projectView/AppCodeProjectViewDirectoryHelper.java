/*
 * Changes how the project view builds and labels directory nodes. Location strings always include
 * the path. Any file that SwiftLocalPackageNode.create accepts becomes a Swift local package node
 * in place of the default node.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.swiftpm.ui.projectView.SwiftLocalPackageNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeProjectViewDirectoryHelper extends ProjectViewDirectoryHelper {
  public AppCodeProjectViewDirectoryHelper(Project project) {
    super(project);
  }

  @Override
  public @Nullable String getLocationString(@NotNull PsiDirectory psiDirectory, boolean withRoot, boolean withPath) {
    // The caller's withPath flag is ignored and true is passed, so the path appears whatever the
    // view setting says.
    return super.getLocationString(psiDirectory, withRoot, true);
  }

  @Override
  protected @Nullable AbstractTreeNode<?> doCreateNode(@NotNull VirtualFile file, @NotNull PsiManager psiManager, @Nullable ViewSettings settings) {
    // A null result means the file is not a local package, so the default node creation below
    // applies.
    SwiftLocalPackageNode node = SwiftLocalPackageNode.create(file, getProject(), settings, null);
    if (node != null) {
      return node;
    }

    return super.doCreateNode(file, psiManager, settings);
  }
}
