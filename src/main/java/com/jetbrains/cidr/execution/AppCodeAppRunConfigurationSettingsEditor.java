/*
 * Adds an executable editor to the shared AppCode run configuration editor. Each UI lifecycle step
 * (creating controls, selecting a target, resetting and applying) runs first in the superclass and
 * then in the embedded editor. myExecutableEditor is created only in createAdditionalControls, so
 * that call must come before the others.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeAppRunConfigurationSettingsEditor
  extends AppCodeRunConfigurationSettingsEditor<AppCodeAppRunConfiguration> {
  /**
   * Null until createAdditionalControls runs; the other overrides dereference it without a check.
   */
  private CidrRunConfigurationExecutableEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeAppRunConfiguration, AppCodeBuildConfigurationHelper> myExecutableEditor;

  public AppCodeAppRunConfigurationSettingsEditor(@NotNull final Project project,
                                                  @NotNull final AppCodeBuildConfigurationHelper helper) {
    super(project, helper);
  }

  @Override
  protected void createAdditionalControls(JPanel myPanel, GridBag g) {
    super.createAdditionalControls(myPanel, g);

    // Passes whether targets span several projects, so the embedded editor can show that in its
    // controls.
    myExecutableEditor = new CidrRunConfigurationExecutableEditor<>(myProject, myConfigHelper, myConfigHelper.hasTargetsInSeveralProjects());
    // Lays out its controls in the same panel and GridBag, after the superclass controls.
    myExecutableEditor.createAdditionalControls(myPanel, g);
  }

  @Override
  protected void onTargetSelected(@Nullable AppCodeBuildTarget<?> target) {
    super.onTargetSelected(target);
    // A null target (nothing selected) is forwarded unchanged.
    myExecutableEditor.onTargetSelected(target);
  }

  @Override
  protected void resetEditorFrom(@NotNull final AppCodeAppRunConfiguration runConfiguration) {
    super.resetEditorFrom(runConfiguration);
    myExecutableEditor.resetEditorFrom(runConfiguration);
  }

  @Override
  protected void applyEditorTo(@NotNull final AppCodeAppRunConfiguration runConfiguration) throws ConfigurationException {
    super.applyEditorTo(runConfiguration);
    // Runs after the superclass apply, so a ConfigurationException from the superclass means the
    // executable settings are not applied.
    myExecutableEditor.applyEditorTo(runConfiguration);
  }
}
