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
}
