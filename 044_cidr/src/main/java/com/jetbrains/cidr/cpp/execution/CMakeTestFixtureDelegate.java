/*
 * Builds the fixtures a CMake test needs and resolves run targets by name for
 * configuration-producer tests. The project, code insight and execution fixtures are all created
 * from a project fixture built on the given test data. The execution fixture is tied to the
 * configured target and configuration names and to a configuration type taken from the supplier.
 * The debugging fixture is chosen by driver kind and wraps that execution fixture. The editor and
 * factory accessors also read the configuration type from the same supplier.
 */
package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.CPPTestUtil;
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.execution.debugger.gdb.CMakeGDBDebuggingFixture;
import com.jetbrains.cidr.cpp.execution.debugger.lldb.CMakeLLDBDebuggingFixture;
import com.jetbrains.cidr.execution.CidrConfigurationTypeBase;
import com.jetbrains.cidr.execution.CidrContextConfigurationProducerFixture;
import com.jetbrains.cidr.execution.CidrContextRunConfigurationProducer;
import com.jetbrains.cidr.execution.CidrTestFixtureDelegate;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationEditor;
import com.jetbrains.cmake.CMakeCodeInsightFixture;

import java.util.function.Supplier;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

public abstract class CMakeTestFixtureDelegate<PRODUCER extends CidrContextRunConfigurationProducer<?, ?, ?>>
  implements CidrTestFixtureDelegate<CMakeProjectFixture, CMakeExecutionFixture, CidrDebuggingFixture<CMakeExecutionFixture>, CMakeCodeInsightFixture>,
             CidrContextConfigurationProducerFixture<CMakeTarget, PRODUCER> {
  /**
   * No configuration type is cached; the supplier is invoked on every use in
   * createExecutionFixture, createEditor and getContextConfigurationTypeFactory.
   */
  @NotNull private final Supplier<? extends CidrConfigurationTypeBase> myConfigurationTypeProducer;
  private final String myTarget;
  private final String myConfiguration;

  /**
   * @param producer      producer of CidrConfigurationTypeBase used to produce configuration
   * @param target        target name to be built and ran
   * @param configuration configuration name
   */
  public CMakeTestFixtureDelegate(@NotNull Supplier<? extends CidrConfigurationTypeBase> producer, @NotNull String target, @NotNull String configuration) {
    myConfigurationTypeProducer = producer;
    myTarget = target;
    myConfiguration = configuration;
  }

  public void initApplication() {
    // Make sure CPP test environment is loaded
    CPPTestUtil.getTestCPPEnvironment();
  }

  @Override
  public @NotNull CMakeProjectFixture createProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    return new CMakeProjectFixture(testDataFixture);
  }

  @Override
  public @NotNull CMakeExecutionFixture createExecutionFixture(@NotNull CMakeProjectFixture projectFixture) {
    // The cast throws ClassCastException if the supplied configuration type is not a
    // ConfigurationTypeBase.
    return new CMakeExecutionFixture(projectFixture, (ConfigurationTypeBase)myConfigurationTypeProducer.get(), myTarget, myConfiguration);
  }

  @Override
  public @NotNull CidrDebuggingFixture<CMakeExecutionFixture> createDebuggingFixture(@NotNull DebuggerDriverKind kind,
                                                                                     @NotNull CidrTestDataFixture testDataFixture,
                                                                                     @NotNull CMakeExecutionFixture executionFixture,
                                                                                     @NotNull String testName) {
    // Only GDB and LLDB get a fixture; any other driver kind falls through to the exception below.
    if (kind == DebuggerDriverKind.GDB) {
      return new CMakeGDBDebuggingFixture(executionFixture, testName);
    }
    else if (kind == DebuggerDriverKind.LLDB) {
      return new CMakeLLDBDebuggingFixture(executionFixture, testName);
    }
    throw new UnsupportedOperationException("Unsupported debugger kind: " + kind.getName());
  }

  @Override
  public CMakeCodeInsightFixture createCodeInsightFixture(@NotNull CMakeProjectFixture projectFixture) {
    return new CMakeCodeInsightFixture(projectFixture);
  }

  @Override
  public @NotNull CMakeTarget getTestTargetByName(@NotNull Project project, @NotNull String targetName) {
    // The first suitable target for the name is taken; assertNotNull fails the test when none
    // matches, so this method never returns null.
    CMakeTarget target = CMakeRunConfigurationType.getHelper(project).findFirstSuitableTarget(targetName);
    TestCase.assertNotNull(target);
    return target;
  }

  public @NotNull CidrTestRunConfigurationEditor createEditor(@NotNull Project project) {
    // The cast goes through Object so it compiles whatever the declared editor type is; it still
    // throws at run time if the editor is not a CidrTestRunConfigurationEditor.
    return (CidrTestRunConfigurationEditor)(Object)myConfigurationTypeProducer.get().createEditor(project);
  }

  public @NotNull ConfigurationFactory getContextConfigurationTypeFactory() {
    return myConfigurationTypeProducer.get().getFactory();
  }

  public boolean shouldSetupConfiguration() {
    // A fixed false, whatever project or target is in use.
    return false;
  }

  public @NotNull String getUniqueTempPrefix() {
    // A constant prefix, the same for every test that uses this delegate.
    return "cmake_";
  }
}
