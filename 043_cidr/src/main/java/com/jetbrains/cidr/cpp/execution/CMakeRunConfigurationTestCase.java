/*
 * Abstract base for CMake run-configuration tests. It switches the run-configuration manager
 * helper on before the parent setup and off again during teardown, and cleans the project for each
 * test. Test data comes from the run-configurations folder, and addConfig defaults to the CMake
 * application configuration type.
 */
package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.cmake.CMakeTestDataFixture;
import com.jetbrains.cidr.cpp.execution.manager.CMakeRunConfigurationManagerHelper;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CMakeRunConfigurationTestCase extends CPPTestCase implements CLionRunConfigurationTestMixin {

  /**
   * Null until setRunManager assigns it.
   */
  protected RunManagerEx myRunManager;

  @Override
  public void setUp() throws Exception {
    // Enabled before the parent setup so the helper is active while the project is being set up.
    CMakeRunConfigurationManagerHelper.setEnableInTests(true);
    super.setUp();
  }

  @Override
  public void tearDown() throws Exception {
    try {
      CMakeRunConfigurationManagerHelper.setEnableInTests(false);
    }
    catch (Throwable e) {
      // A failure while disabling is recorded as suppressed rather than thrown, so the parent
      // teardown still runs and the error is still reported.
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  @Override
  public void afterProjectOpened() throws Exception {
    // Explicitly runs the mixin's default implementation of this hook.
    CLionRunConfigurationTestMixin.super.afterProjectOpened();
  }

  @Override
  protected CidrProjectFixture.CleanProjectOption shouldCleanProject() {
    return CidrProjectFixture.CleanProjectOption.CLEAN_EACH_TIME;
  }

  @Override
  protected @NotNull CidrTestDataFixture createTestDataFixture() {
    return new CMakeTestDataFixture("build_and_run/run_configurations");
  }

  @Override
  public RunManagerEx getRunManager() {
    return myRunManager;
  }

  @Override
  public void setRunManager(@NotNull RunManagerEx runManager) {
    myRunManager = runManager;
  }

  protected RunnerAndConfigurationSettings addConfig(@NotNull String name, @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData) {
    // Shorthand that uses the CMake application configuration type.
    return addConfig(name, buildTargetAndConfigurationData, CMakeAppRunConfigurationType.getInstance());
  }
}
