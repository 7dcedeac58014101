/*
 * Edits a custom GDB server run configuration by reusing the CMake application settings editor and
 * only replacing its common program parameters section with a CustomGdbParametersPanel.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.openapi.project.Project;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationSettingsEditor;
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class CustomGdbServerRunConfigurationSettingsEditor extends CMakeAppRunConfigurationSettingsEditor {


  public CustomGdbServerRunConfigurationSettingsEditor(@NotNull Project project,
                                                       @NotNull CMakeBuildConfigurationHelper configHelper) {
    super(project, configHelper);
  }

  /**
   * Assigns the inherited field before adding it to the panel, so the superclass sees the custom
   * panel instead of its default one.
   */
  @Override
  protected void setupCommonProgramParametersPanel(@NotNull JPanel panel, @NotNull GridBag g) {
    //noinspection AssignmentToSuperclassField
    myCommonProgramParameters =
      new CustomGdbParametersPanel();
    // The panel starts a new row, spans the whole line and takes the spare vertical space through
    // weighty 1.
    panel.add(myCommonProgramParameters, g.nextLine().weighty(1).insets(8, -1, 8, -1).coverLine());
  }
}
