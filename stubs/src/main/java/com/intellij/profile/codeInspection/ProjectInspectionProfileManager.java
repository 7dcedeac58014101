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

  /** The profile with this name; as in the host, the root (here: the current) profile when there is none. */
  public @NotNull InspectionProfileImpl getProfile(@NotNull String name) {
    InspectionProfileImpl profile = getProfile(name, true);
    assert profile != null;
    return profile;
  }

  /** The profile with this name; when there is none, the root (current) profile or null. */
  public @Nullable InspectionProfileImpl getProfile(@NotNull String name, boolean returnRootProfileIfNamedIsAbsent) {
    InspectionProfileImpl profile = getCurrentProfile();
    return profile.getName().equals(name) || returnRootProfileIfNamedIsAbsent ? profile : null;
  }
}
