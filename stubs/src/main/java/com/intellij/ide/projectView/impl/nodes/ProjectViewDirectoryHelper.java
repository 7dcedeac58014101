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
      if (file.isDirectory()) {
        com.intellij.psi.PsiDirectory directory = psiManager.findDirectory(file);
        if (directory != null) children.add(new PsiDirectoryNode(getProject(), directory, viewSettings));
      }
      else {
        com.intellij.psi.PsiFile psiFile = psiManager.findFile(file);
        if (psiFile != null) children.add(new PsiFileNode(getProject(), psiFile, viewSettings));
      }
    }
    return children;
  }
}
