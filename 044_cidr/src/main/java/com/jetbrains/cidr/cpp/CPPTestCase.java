/*
 * Abstract base for CMake-backed C/C++ tests: it loads the C++ test environment ahead of
 * application start-up, leaves the choice of test data to subclasses, and builds a CMake project
 * fixture on the inherited test data fixture.
 */
package com.jetbrains.cidr.cpp;

import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;
import com.jetbrains.cidr.cpp.execution.CMakeExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Obsolete
public abstract class CPPTestCase extends CidrTestCase<CMakeProjectFixture, CMakeExecutionFixture, CidrDebuggingFixture<CMakeExecutionFixture>, CidrCodeInsightFixture> {
  @Override
  protected void initApplication() {
    // Make sure CPP test environment is loaded before the application is initialized
    CPPTestUtil.getTestCPPEnvironment();
    // The environment call must come first so it is already loaded when the base class initializes
    // the application.
    super.initApplication();
  }

  /**
   * Each concrete test supplies its own test data source here.
   */
  protected abstract @NotNull CidrTestDataFixture createTestDataFixture();

  @Override
  protected @NotNull CMakeProjectFixture createProjectFixture() {
    return new CMakeProjectFixture(myTestDataFixture);
  }
}
