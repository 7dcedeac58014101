// Stand-in for the host platform's InspectionManagerBase: the inspection manager that knows the project's current profile.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import org.jetbrains.annotations.NotNull;

public class InspectionManagerBase extends InspectionManager {
  public InspectionManagerBase(@NotNull Project project) {
    super(project);
  }

  /** The name of the project's current inspection profile. */
  public @NotNull String getCurrentProfile() {
    return ProjectInspectionProfileManager.getInstance(getProject()).getCurrentProfile().getName();
  }
}
