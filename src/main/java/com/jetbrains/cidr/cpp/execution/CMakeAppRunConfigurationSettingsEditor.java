/*
 * Builds the settings form of a CMake application configuration: a combo of the CMake model's
 * target names, then the common panel of program arguments, working directory and environment.
 * createEditor has to run before resetEditorFrom or applyEditorTo, because it creates the combo
 * and the parameters panel that both of them use. The target names are read once, when the form is
 * built, so targets the model gains later are not listed in this form. Resetting shows the
 * configuration's target name in the combo, and applying writes the selected name back.
 */
package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.ui.CommonProgramParametersPanel;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.GridBagLayout;
import java.util.Vector;

/**
 * The settings editor of a CMake application configuration: the target of the CMake model to build
 * and run, then the program's parameters.
 */
public class CMakeAppRunConfigurationSettingsEditor extends SettingsEditor<CMakeAppRunConfiguration> {
  @NotNull protected final Project myProject;
  @NotNull protected final CMakeBuildConfigurationHelper myConfigHelper;
  protected CommonProgramParametersPanel myCommonProgramParameters;
  private ComboBox<String> myTargetCombo;

  public CMakeAppRunConfigurationSettingsEditor(@NotNull Project project, @NotNull CMakeBuildConfigurationHelper configHelper) {
    myProject = project;
    myConfigHelper = configHelper;
  }

  @Override
  protected @NotNull JComponent createEditor() {
    JPanel panel = new JPanel(new GridBagLayout());
    // Column 1 (the combo's column) takes all the extra width, and every cell fills horizontally,
    // so the label stays narrow.
    GridBag g = new GridBag().setDefaultWeightX(1, 1.0).setDefaultFill(GridBag.HORIZONTAL);
    Vector<String> targetNames = new Vector<>();
    for (CMakeTarget target : CMakeWorkspace.getInstance(myProject).getModelTargets()) {
      targetNames.add(target.getName());
    }
    myTargetCombo = new ComboBox<>(new DefaultComboBoxModel<>(targetNames));
    panel.add(new JLabel("Target:"), g.nextLine().next());
    // The combo spans the rest of the label's row.
    panel.add(myTargetCombo, g.next().coverLine());
    setupCommonProgramParametersPanel(panel, g);
    return panel;
  }

  /** Places the panel of the program's arguments, working directory and environment below the target. */
  protected void setupCommonProgramParametersPanel(@NotNull JPanel panel, @NotNull GridBag g) {
    myCommonProgramParameters = new CommonProgramParametersPanel();
    // The panel gets a row of its own across the full width; subclasses can override this method
    // to lay it out differently.
    panel.add(myCommonProgramParameters, g.nextLine().coverLine());
  }

  @Override
  protected void resetEditorFrom(@NotNull CMakeAppRunConfiguration configuration) {
    myTargetCombo.setSelectedItem(configuration.getTargetName());
    myCommonProgramParameters.reset(configuration);
  }

  @Override
  protected void applyEditorTo(@NotNull CMakeAppRunConfiguration configuration) {
    // With no targets in the model the selection is null, and setTargetName then clears the whole
    // target data, including the build configuration's name.
    configuration.setTargetName((String)myTargetCombo.getSelectedItem());
    myCommonProgramParameters.applyTo(configuration);
  }
}
