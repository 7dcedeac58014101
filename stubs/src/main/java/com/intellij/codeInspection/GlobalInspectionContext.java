// Stand-in for the host platform's GlobalInspectionContext: the context of a batch inspection run over a project.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface GlobalInspectionContext {
  @NotNull Project getProject();

  /** The profile the run takes its inspections and their settings from. */
  @NotNull InspectionProfile getCurrentProfile();
}
