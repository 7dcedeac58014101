/*
 * Supplies CMake test fixtures with a fixed sample project and the target run-configuration
 * producer class; one shared instance is exposed, and project setup loads that project with the
 * common test configurations.
 */
package com.jetbrains.cidr.cpp.execution;

import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationTestCase;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class CMakeTargetFixtureDelegate extends CMakeTestFixtureDelegate<CMakeTargetRunConfigurationProducer> {
  public static final String PROJECT_FILE = "projects/ContextConfugurations/MainContext";
  /**
   * Shared instance; the protected constructor still lets subclasses make their own.
   */
  public static final CMakeTargetFixtureDelegate INSTANCE = new CMakeTargetFixtureDelegate();

  @Override
  public void initProject(@NotNull CMakeProjectFixture fixture) throws Exception {
    // Arrays.asList wraps the configurations array as a fixed-size list view.
    fixture.initProject(PROJECT_FILE, Arrays.asList(CidrTargetRunConfigurationTestCase.TEST_CONFIGURATIONS));
  }

  protected CMakeTargetFixtureDelegate() {
    super(CMakeAppRunConfigurationType::getInstance, "Main", "Debug");
  }

  @NotNull
  public Class<CMakeTargetRunConfigurationProducer> getContextConfigurationProducerClass() {
    return CMakeTargetRunConfigurationProducer.class;
  }
}
