// Stand-in for the host platform's ProjectInspectionProfileManager: the project's inspection profiles; the stand-in holds one, the current profile.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectInspectionProfileManager {
  private final Project myProject;

  private ProjectInspectionProfileManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ProjectInspectionProfileManager getInstance(@NotNull Project project) {
    return new ProjectInspectionProfileManager(project);
  }

  public @NotNull InspectionProfileImpl getCurrentProfile() {
    return InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
  }

  /** The profile with this name, or null when there is none. */
  public @Nullable InspectionProfileImpl getProfile(@NotNull String name) {
    InspectionProfileImpl profile = getCurrentProfile();
    return profile.getName().equals(name) ? profile : null;
  }
}
