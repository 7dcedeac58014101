/*
 * Reveals the project's derived Xcode build folder; availability comes from the base class, which
 * requires the folder to exist.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.AppCodeBundle;

import org.jetbrains.annotations.NotNull;

public class ShowXcodeBuildFolderAction extends BaseXcodeBuildFolderAction {
  public ShowXcodeBuildFolderAction() {
    super(AppCodeBundle.messagePointer("build.showBuildFolder"));
  }

  @Override
  protected void doBuild(@NotNull Project project) {
    XcodeBuild.showBuildFolder(project);
  }
}
