// Stand-in for the host platform's EditInspectionToolsSettingsAction: opens the settings of one inspection of a profile.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class EditInspectionToolsSettingsAction {
  private EditInspectionToolsSettingsAction() {
  }

  /** Opens the inspection's settings page; there is no settings dialog here, so it reports false. */
  public static boolean editToolSettings(@NotNull Project project, @NotNull InspectionProfileImpl inspectionProfile, @NotNull String selectedToolShortName) {
    return false;
  }
}
