// Stand-in for the host platform's InspectionManager: the project's maker of problem descriptors.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class InspectionManager {
  private final Project myProject;

  public InspectionManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull InspectionManager getInstance(@NotNull Project project) {
    return new InspectionManagerBase(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
