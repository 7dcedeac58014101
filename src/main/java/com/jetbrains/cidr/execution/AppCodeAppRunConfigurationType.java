/*
 * Defines the "Application" run configuration type for AppCode. It creates
 * AppCodeAppRunConfiguration instances with an empty name and edits them with
 * AppCodeAppRunConfigurationSettingsEditor. It offers every target except unit-test targets.
 * getInstance returns the registered instance through ConfigurationTypeUtil. Running while
 * indexing depends on an experiment flag, but editing is always allowed.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Experiments;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRunConfigurationType;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class AppCodeAppRunConfigurationType extends AppCodeRunConfigurationType implements PossiblyDumbAware {
  public AppCodeAppRunConfigurationType() {
    super("AppleRunConfiguration", "Application", CidrBundle.message("run.configuration.name"), CidrBundle.message("run.configuration.description"), () -> AllIcons.RunConfigurations.Application);
  }

  @Override
  @NotNull
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    return new AppCodeAppRunConfiguration(project, factory, "");
  }

  @Override
  public SettingsEditor<? extends AppCodeRunConfiguration> createEditor(@NotNull Project project) {
    return new AppCodeAppRunConfigurationSettingsEditor(project, getHelper(project));
  }

  @NotNull
  @Override
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    // Copies the list so the caller's list is left unchanged; removeAll then drops every element
    // equal to a unit-test target found in the copy.
    final List<PBXTarget> result = new ArrayList<>(all);
    result.removeAll(AppCodeOCUnitRunConfigurationType.getUnitTestTargets(result));
    return result;
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.AppleRunConfiguration";
  }

  @NotNull
  public static AppCodeAppRunConfigurationType getInstance() {
    // Looks up the instance the platform registered rather than creating a new one.
    return ConfigurationTypeUtil.findConfigurationType(AppCodeAppRunConfigurationType.class);
  }

  @Override
  public boolean isDumbAware() {
    // Read on every call rather than cached, so the answer follows the current state of the
    // experiment.
    return Experiments.getInstance().isFeatureEnabled("dumb.aware.running.debugging");
  }

  @Override
  protected boolean isEditableInDumbMode() {
    // Editing stays allowed during indexing, whatever isDumbAware returns.
    return true;
  }
}
