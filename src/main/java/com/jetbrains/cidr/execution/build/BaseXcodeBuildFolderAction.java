/*
 * Groups Xcode build-folder actions, making them available only when the project's derived build
 * folder is known and exists on disk; subclasses supply what the action does.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public abstract class BaseXcodeBuildFolderAction extends BaseBuildAction {
  public BaseXcodeBuildFolderAction(@NotNull Supplier<String> text) {
    super(text);
  }

  @Override
  protected boolean isAvailable(@NotNull Project project) {
    File buildDir = XcodeBuild.getDerivedBuildFolder(project);
    // Both a null folder and a folder not yet on disk disable the action.
    return buildDir != null && buildDir.exists();
  }
}
