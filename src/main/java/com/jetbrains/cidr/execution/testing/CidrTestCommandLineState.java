package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.CidrLauncher;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command-line state of a test run: it knows which tests run, either the failed tests of an
 * earlier run or what the configuration's test data selects.
 */
public abstract class CidrTestCommandLineState<CONFIGURATION extends CidrTestRunConfiguration> extends CidrCommandLineState {
  @NotNull protected final CONFIGURATION myConfiguration;
  @NotNull protected final Executor myExecutor;
  @Nullable private final CidrTestScope myFailedTests;
  @NotNull private final Supplier<CidrTestScope> myEmptyScopeProducer;

  protected CidrTestCommandLineState(@NotNull CONFIGURATION configuration,
                                     @NotNull CidrLauncher launcher,
                                     @NotNull ExecutionEnvironment env,
                                     @NotNull Executor executor,
                                     @Nullable CidrTestScope failedTests,
                                     @NotNull Supplier<CidrTestScope> emptyScopeProducer) {
    super(env, launcher);
    myConfiguration = configuration;
    myExecutor = executor;
    myFailedTests = failedTests;
    myEmptyScopeProducer = emptyScopeProducer;
  }

  @NotNull
  public CONFIGURATION getConfiguration() {
    return myConfiguration;
  }

  /**
   * The tests this run runs: the failed tests on a rerun; else the pattern, or the suite and test,
   * of the configuration's test data; an empty scope runs all tests.
   */
  @NotNull
  public CidrTestScope testScope() {
    if (myFailedTests != null) return myFailedTests;
    CidrTestScope scope = createEmptyTestScope();
    CidrTestRunConfigurationData<?> data = myConfiguration.getTestData();
    if (data.getTestMode() == CidrTestRunConfigurationData.Mode.PATTERN) {
      if (data.getTestPattern() != null) scope.addPattern(data.getTestPattern());
    }
    else if (data.getTestSuite() != null) {
      scope.addScopeElement(createTestScopeElement(data.getTestSuite(), data.getTestName()));
    }
    return scope;
  }

  /**
   * A scope with no tests yet, joined with the framework's separator.
   */
  @NotNull
  public CidrTestScope createEmptyTestScope() {
    return myEmptyScopeProducer.get();
  }

  /**
   * Starts the tests; a test console gets the action that runs the failed ones again.
   */
  @Override
  @Nullable
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
    ExecutionResult result = super.execute(executor, runner);
    if (result instanceof DefaultExecutionResult && result.getExecutionConsole() instanceof SMTRunnerConsoleView) {
      ((DefaultExecutionResult)result).setRestartActions(doCreateRerunFailedTestsAction((SMTRunnerConsoleView)result.getExecutionConsole()));
    }
    return result;
  }

  /**
   * The test console of the run: the test tree beside the output that the builder's process prints.
   */
  @NotNull
  public ConsoleView createConsole(@NotNull TextConsoleBuilder builder) {
    SMTRunnerConsoleProperties properties = myConfiguration.getTestData().createTestConsoleProperties(myExecutor, getExecutionTarget());
    if (builder instanceof OCTestConsoleBuilder && properties != null) {
      return ((OCTestConsoleBuilder)builder).createConsole(myConfiguration.getType(), properties);
    }
    return new SMTRunnerConsoleView(properties);
  }

  /**
   * Adds to the test program's command line what selects this run's tests; a state whose framework
   * takes them elsewhere adds nothing.
   */
  public void prepareCommandLine(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
  }

  @NotNull
  protected abstract CidrRerunFailedTestsAction doCreateRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView);

  @NotNull
  protected abstract CidrTestScopeElement createTestScopeElement(@Nullable String testClass, @Nullable String testMethod);
}
