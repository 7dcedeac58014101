/*
 * Defines the shared base for AppCode test run configurations, layering a test-data object over
 * the ordinary AppCode run configuration. The data object is built once in the constructor from a
 * supplied factory function and then receives every call for naming, validation, persistence and
 * cloning, each time after the inherited behaviour has run. Subclasses supply only the launcher.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.CidrLauncher;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRerunFailedTestsAction;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppCodeTestRunConfiguration
  extends AppCodeRunConfiguration
  implements RefactoringListenerProvider, CidrTestRunConfiguration {
  /**
   * Holds the test-specific settings; each configuration owns its own instance, which clone
   * replaces.
   */
  @NotNull
  protected CidrTestRunConfigurationData<? extends AppCodeTestRunConfiguration> myTestData;

  public AppCodeTestRunConfiguration(@NotNull Project project,
                                     @NotNull ConfigurationFactory configurationFactory,
                                     @NotNull String name,
                                     @NotNull Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> data) {
    super(project, configurationFactory, name);
    // The function runs during construction, so it receives this before any subclass constructor
    // body has executed.
    myTestData = data.fun(this);
  }

  @Override
  @Nullable
  public CommandLineState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment execEnv) throws ExecutionException {
    // Delegates to the inherited createState with the environment and executor swapped in order
    // and a null third argument.
    return createState(execEnv, executor, null);
  }

  @Override
  @NotNull
  public CidrTestRunConfigurationData<?> getTestData() {
    return myTestData;
  }

  @Override
  @NotNull
  public String suggestedName() {
    // The test data decides the final name, starting from the name suggested for the selected
    // target.
    return myTestData.suggestedName(suggestNameForTarget());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    super.checkConfiguration();
    // Target-level checks run first, so their errors are reported before any test-data error.
    myTestData.checkData();
  }

  @Override
  public void readExternal(@NotNull final Element element) throws InvalidDataException {
    super.readExternal(element);
    // Base settings and test data read from the same element, in the same order writeExternal
    // uses.
    myTestData.readExternal(element);
  }

  @Override
  public void writeExternal(@NotNull final Element element) throws WriteExternalException {
    super.writeExternal(element);
    myTestData.writeExternal(element);
  }

  @Override
  public RunConfiguration clone() {
    final AppCodeTestRunConfiguration result = (AppCodeTestRunConfiguration)super.clone();
    // Gives the copy test data bound to the copy, so the two configurations do not share one data
    // object.
    result.myTestData = myTestData.cloneForConfiguration(result);
    return result;
  }

  @NotNull
  public CidrRerunFailedTestsAction.CidrReturnTestProfile createTestRunProfile(@NotNull CidrTestScope scope) {
    // Rerunning failed tests wraps this configuration and the given scope in a profile.
    return new AppCodeOCUnitRerunFailedTestsAction.AppCodeRerunTestProfile(this, scope);
  }

  @NotNull
  public abstract CidrLauncher createLauncher(@NotNull ExecutionEnvironment environment);
}
