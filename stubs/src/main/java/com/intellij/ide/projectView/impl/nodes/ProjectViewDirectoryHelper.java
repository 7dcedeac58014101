// Stand-in for the host platform's ProjectViewDirectoryHelper: the project view's directory display options of a project.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectViewDirectoryHelper {
  private final Project myProject;
  private boolean myHideProjectConfigurationFilesDirectory;

  public ProjectViewDirectoryHelper(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ProjectViewDirectoryHelper getInstance(@NotNull Project project) {
    ProjectViewDirectoryHelper helper = project.getService(ProjectViewDirectoryHelper.class);
    return helper != null ? helper : new ProjectViewDirectoryHelper(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public boolean shouldHideProjectConfigurationFilesDirectory() {
    return myHideProjectConfigurationFilesDirectory;
  }

  public void setHideProjectConfigurationFilesDirectory(boolean hide) {
    myHideProjectConfigurationFilesDirectory = hide;
  }

  /** A directory or file node for each file that has PSI (none without syntax trees). */
  public @NotNull java.util.List<com.intellij.ide.util.treeView.AbstractTreeNode<?>> createFileAndDirectoryNodes(
    @NotNull java.util.List<? extends com.intellij.openapi.vfs.VirtualFile> files, @org.jetbrains.annotations.Nullable com.intellij.ide.projectView.ViewSettings viewSettings) {
    java.util.List<com.intellij.ide.util.treeView.AbstractTreeNode<?>> children = new java.util.ArrayList<>();
    com.intellij.psi.PsiManager psiManager = com.intellij.psi.PsiManager.getInstance(getProject());
    for (com.intellij.openapi.vfs.VirtualFile file : files) {
      com.intellij.ide.util.treeView.AbstractTreeNode<?> node = doCreateNode(file, psiManager, viewSettings);
      if (node != null) children.add(node);
    }
    return children;
  }

  /** The node of a file: a directory or file node when the file has PSI, else none. */
  protected @org.jetbrains.annotations.Nullable com.intellij.ide.util.treeView.AbstractTreeNode<?> doCreateNode(
    @NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull com.intellij.psi.PsiManager psiManager,
    @org.jetbrains.annotations.Nullable com.intellij.ide.projectView.ViewSettings viewSettings) {
    if (file.isDirectory()) {
      com.intellij.psi.PsiDirectory directory = psiManager.findDirectory(file);
      return directory == null ? null : new PsiDirectoryNode(getProject(), directory, viewSettings);
    }
    com.intellij.psi.PsiFile psiFile = psiManager.findFile(file);
    return psiFile == null ? null : new PsiFileNode(getProject(), psiFile, viewSettings);
  }

  /** The grey text after a directory's name: its path when asked for, else none. */
  public @org.jetbrains.annotations.Nullable String getLocationString(@NotNull com.intellij.psi.PsiDirectory psiDirectory, boolean withRoot, boolean withPath) {
    return withPath ? psiDirectory.getVirtualFile().getPresentableUrl() : null;
  }
}
