// Stand-in for the host platform's InspectionProjectProfileManager: the project's current inspection profile.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class InspectionProjectProfileManager {
  /**
   * A fixed new profile per project, unlike the host's, which follows the project's selection.
   */
  private final InspectionProfileImpl myProfile = new InspectionProfileImpl();

  public static @NotNull InspectionProjectProfileManager getInstance(@NotNull Project project) {
    return project.getService(InspectionProjectProfileManager.class);
  }

  public @NotNull InspectionProfileImpl getCurrentProfile() {
    return myProfile;
  }
}
