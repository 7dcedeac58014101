package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;

import javax.swing.Icon;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reruns the failed tests of a test run: the run profile it starts runs the configuration again
 * with the failed tests as its scope.
 */
public abstract class CidrRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  @NotNull protected final CidrTestCommandLineState<?> myCommandLineState;

  protected CidrRerunFailedTestsAction(@NotNull ComponentContainer componentContainer, @NotNull CidrTestCommandLineState<?> commandLineState) {
    super(componentContainer);
    myCommandLineState = commandLineState;
  }

  /**
   * The scope element that runs the failed test again: a leaf is a test of its parent suite, any
   * other node a whole suite.
   */
  @NotNull
  protected CidrTestScopeElement getElement(@NotNull AbstractTestProxy test, Project project) {
    return test.isLeaf() ? myCommandLineState.createTestScopeElement(test.getParent().getName(), test.getName())
                         : myCommandLineState.createTestScopeElement(test.getName(), null);
  }

  /**
   * The configuration run again with the failed tests that the filter accepts; none when no test failed.
   */
  @Override
  @Nullable
  protected RunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    List<AbstractTestProxy> failed = getFailedTests(environment.getProject());
    if (failed.isEmpty()) return null;
    CidrTestScope scope = myCommandLineState.createEmptyTestScope();
    for (AbstractTestProxy test : failed) {
      scope.addScopeElement(getElement(test, environment.getProject()));
    }
    return myCommandLineState.getConfiguration().createTestRunProfile(scope);
  }

  /**
   * A run of the configuration limited to the given tests.
   */
  public static class CidrReturnTestProfile implements RunProfile {
    @NotNull protected final CidrTestRunConfiguration myConfiguration;
    @NotNull protected final CidrTestScope myScope;

    public CidrReturnTestProfile(@NotNull CidrTestRunConfiguration configuration, @NotNull CidrTestScope scope) {
      myConfiguration = configuration;
      myScope = scope;
    }

    @NotNull
    public CidrTestScope getScope() {
      return myScope;
    }

    @Override
    @NotNull
    public String getName() {
      return myConfiguration.getName();
    }

    @Override
    @Nullable
    public Icon getIcon() {
      return myConfiguration.getIcon();
    }

    @Override
    @Nullable
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
      return myConfiguration.createState(environment, executor, myScope);
    }
  }
}
