package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.AppCodeBuildConfigurationHelper;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitRunConfigurationEditor;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

/**
 * Settings editor of an XCTest/Kiwi run configuration: the target and build configuration, and the
 * test class and method, completed from the XCTest tests of the project.
 */
public class AppCodeOCUnitRunConfigurationEditor
  extends OCUnitRunConfigurationEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeOCUnitRunConfiguration, AppCodeBuildConfigurationHelper> {
  public AppCodeOCUnitRunConfigurationEditor(@NotNull Project project, @NotNull AppCodeBuildConfigurationHelper helper) {
    super(project, helper, OCUnitTestFramework.getInstance());
  }
}
