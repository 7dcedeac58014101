/*
 * Test fixture that runs, debugs and builds CMake targets, using the CMake application
 * run-configuration type unless a caller supplies another. When a CMake application run
 * configuration is started without an execution target, it supplies one built from that
 * configuration's test build profile. Executable paths are looked up through the CMake project
 * fixture, and building needs the stored target and configuration names to be set first.
 */
package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrRunProfile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeExecutionFixture extends CidrExecutionFixture<CMakeProjectFixture> {

  public CMakeExecutionFixture(@NotNull CMakeProjectFixture fixture) {
    this(fixture, CMakeAppRunConfigurationType.getInstance(), null, null);
  }

  protected CMakeExecutionFixture(@NotNull CMakeProjectFixture fixture, @Nullable String targetName, @Nullable String configurationName) {
    this(fixture, CMakeAppRunConfigurationType.getInstance(), targetName, configurationName);
  }

  public CMakeExecutionFixture(@NotNull CMakeProjectFixture fixture,
                               @NotNull ConfigurationTypeBase configurationType,
                               @Nullable String targetName,
                               @Nullable String configurationName) {
    super(fixture, configurationType, targetName, configurationName);
  }

  @Override
  public <T> T startRunDebug(@NotNull CidrRunProfile runConfiguration,
                             @Nullable ExecutionTarget executionTarget,
                             boolean build,
                             final @NotNull Starter<T> starter,
                             XDebugSessionListener... listeners) throws Exception {
    // A target is filled in only when the caller gave none and the configuration is a CMake
    // application one; any other combination goes to the parent unchanged, including a null
    // target.
    if (executionTarget == null && runConfiguration instanceof CMakeAppRunConfiguration) {
      // The profile name is derived from the run configuration by the project fixture, so the
      // execution target matches the profile that fixture builds for tests.
      String profile = CMakeProjectFixture.getTestProfileNameFor((CMakeAppRunConfiguration)runConfiguration);
      executionTarget = new CMakeBuildProfileExecutionTarget(profile);
    }

    return super.startRunDebug(runConfiguration, executionTarget, build, starter, listeners);
  }

  @Override
  public @NotNull String getTestExecutablePath(@NotNull String targetName) {
    final File app = myProjectFixture.findProductFile(targetName);
    // A missing or non-existent product file fails the test here instead of returning a path that
    // does not exist.
    assertTrue("Product file not found", app != null && app.exists());
    return app.getPath();
  }

  @Override
  public void buildIfNeeded() throws Exception {
    // Both names must be set, because a run configuration is created from them before the
    // conditional build.
    assertNotNull("TargetName is not set", myTargetName);
    assertNotNull("ConfigurationName is not set", myConfigurationName);
    ((CMakeProjectFixture)myProjectFixture).buildIfNeeded(myProjectFixture.createRunConfiguration(myTargetName, myConfigurationName));
  }
}
