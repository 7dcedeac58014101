/*
 * Base for CMake run-configuration tests. It turns on the run configuration manager helper for the
 * length of each test and cleans the project on every run. It uses the classic CMake test data and
 * holds a run manager that is set from outside. It also offers a shortcut that adds
 * application-type configurations.
 */
package com.jetbrains.cidr.cpp.execution.cmake;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.execution.CLionRunConfigurationTestMixin;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType;
import com.jetbrains.cidr.cpp.execution.manager.CMakeRunConfigurationManagerHelper;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CMakeRunConfigurationTestCase extends CPPTestCase implements CLionRunConfigurationTestMixin {
  /**
   * Stays null until setRunManager is called; nothing in this class assigns it otherwise.
   */
  protected RunManagerEx myRunManager;

  @Override
  public void setUp() throws Exception {
    // Enabled before super.setUp so the helper is already active while the project is being set
    // up.
    CMakeRunConfigurationManagerHelper.setEnableInTests(true);
    super.setUp();
  }

  @Override
  public void tearDown() throws Exception {
    // Resetting the flag is guarded so that a failure is recorded as a suppressed exception
    // instead of skipping the base tearDown, which the finally block always runs.
    try {
      CMakeRunConfigurationManagerHelper.setEnableInTests(false);
    } catch (Throwable e) {
      addSuppressedException(e);
    } finally {
      super.tearDown();
    }
  }

  @Override
  public void afterProjectOpened() throws Exception {
    // The interface-qualified super call runs the mixin's default implementation explicitly.
    CLionRunConfigurationTestMixin.super.afterProjectOpened();
  }

  protected CidrProjectFixture.CleanProjectOption shouldCleanProject() {
    return CidrProjectFixture.CleanProjectOption.CLEAN_EACH_TIME;
  }

  @Override
  protected @NotNull CidrTestDataFixture createTestDataFixture() {
    return new CidrTestDataFixture(CidrTestDataFixture.getCMakeClassicTestData());
  }

  public RunManagerEx getRunManager() {
    return myRunManager;
  }

  public void setRunManager(@NotNull RunManagerEx runManager) {
    myRunManager = runManager;
  }

  protected RunnerAndConfigurationSettings addConfig(@NotNull String name, @Nullable BuildTargetAndConfigurationData config) {
    // Overload that uses the CMake application run configuration type.
    return addConfig(name, config, CMakeAppRunConfigurationType.getInstance());
  }
}
