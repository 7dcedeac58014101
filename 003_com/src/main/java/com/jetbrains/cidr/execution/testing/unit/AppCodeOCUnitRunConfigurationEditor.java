package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.AppCodeBuildConfigurationHelper;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationSettingsEditor;

import org.jetbrains.annotations.NotNull;

/**
 * Settings editor of an XCTest/Kiwi run configuration: the target and build configuration.
 */
public class AppCodeOCUnitRunConfigurationEditor extends AppCodeRunConfigurationSettingsEditor<AppCodeOCUnitRunConfiguration> {
  public AppCodeOCUnitRunConfigurationEditor(@NotNull Project project, @NotNull AppCodeBuildConfigurationHelper helper) {
    super(project, helper);
  }
}
