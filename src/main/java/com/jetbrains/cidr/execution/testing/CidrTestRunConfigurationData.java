package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.CidrCommandLineState;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tests a test run configuration runs: one suite (or one test of it), or the tests a pattern
 * matches.
 */
public abstract class CidrTestRunConfigurationData<C extends CidrTestRunConfiguration> implements Cloneable {
  public enum Mode { SUITE_TEST, PATTERN }

  @NonNls private static final String TEST_MODE = "TEST_MODE";
  @NonNls private static final String TEST_SUITE = "TEST_CLASS";
  @NonNls private static final String TEST_NAME = "TEST_METHOD";
  @NonNls private static final String TEST_PATTERN = "PATTERN";

  @NotNull protected C myConfiguration;
  @NotNull protected Mode myTestMode = Mode.SUITE_TEST;
  @Nullable protected String myTestSuite;
  @Nullable protected String myTestName;
  @Nullable protected String myTestPattern;

  protected CidrTestRunConfigurationData(@NotNull C configuration) {
    myConfiguration = configuration;
  }

  @NotNull
  public Mode getTestMode() {
    return myTestMode;
  }

  public void setTestMode(@NotNull Mode testMode) {
    myTestMode = testMode;
  }

  @Nullable
  public String getTestSuite() {
    return myTestSuite;
  }

  public void setTestSuite(@Nullable String testSuite) {
    myTestSuite = StringUtil.nullize(testSuite);
  }

  @Nullable
  public String getTestName() {
    return myTestName;
  }

  public void setTestName(@Nullable String testName) {
    myTestName = StringUtil.nullize(testName);
  }

  @Nullable
  public String getTestPattern() {
    return myTestPattern;
  }

  public void setTestPattern(@Nullable String testPattern) {
    myTestPattern = StringUtil.nullize(testPattern);
  }

  /**
   * Reports what keeps the tests from running; nothing unless the kind of tests checks something.
   */
  public void checkData() throws RuntimeConfigurationException {
  }

  /**
   * Reports the suite, or test, that the framework's test objects do not hold; with the editor's
   * lightweight validation on, the editor checks it.
   */
  protected void checkTestObject(@NotNull CidrTestWithScopeElementsFramework<?> framework) throws RuntimeConfigurationException {
    if (myTestMode == Mode.PATTERN || myTestSuite == null) return;
    Project project = myConfiguration.getProject();
    if (CidrTestRunConfigurationEditorWithLWValidation.isLWValidationOn(project)) return;
    String path = framework.createTestScopeElementForSuiteAndTest(myTestSuite, myTestName).getTestPath();
    if (CidrTestFrameworkBase.getFromSymbols(true, project, () -> !framework.collectTestObjects(path, project, null).isEmpty())) return;
    throw new RuntimeConfigurationException(myTestName == null ? CidrExecutionBundle.message("test.suiteNotFound", myTestSuite)
                                                               : CidrExecutionBundle.message("test.testNotFound", formatTestMethod()));
  }

  /**
   * The test as suite.test, or the suite alone.
   */
  @NotNull
  public String formatTestMethod() {
    return StringUtil.notNullize(myTestSuite) + (myTestName == null ? "" : "." + myTestName);
  }

  /**
   * The name the configuration suggests: the test or suite, the pattern, else the target's name.
   */
  @Nullable
  public String suggestedName(@Nullable String targetName) {
    if (myTestMode == Mode.PATTERN) return myTestPattern != null ? myTestPattern : targetName;
    return myTestSuite != null ? formatTestMethod() : targetName;
  }

  public void readExternal(@NotNull Element element) {
    String mode = element.getAttributeValue(TEST_MODE);
    myTestMode = Mode.PATTERN.name().equals(mode) ? Mode.PATTERN : Mode.SUITE_TEST;
    myTestSuite = StringUtil.nullize(element.getAttributeValue(TEST_SUITE));
    myTestName = StringUtil.nullize(element.getAttributeValue(TEST_NAME));
    myTestPattern = StringUtil.nullize(element.getAttributeValue(TEST_PATTERN));
  }

  public void writeExternal(@NotNull Element element) {
    element.setAttribute(TEST_MODE, myTestMode.name());
    if (myTestSuite != null) element.setAttribute(TEST_SUITE, myTestSuite);
    if (myTestName != null) element.setAttribute(TEST_NAME, myTestName);
    if (myTestPattern != null) element.setAttribute(TEST_PATTERN, myTestPattern);
  }

  /**
   * The console properties of the run's test tree (they make the converter of the test output);
   * null where the run shows no test tree.
   */
  @Nullable
  public SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor, @NotNull ExecutionTarget target) {
    return null;
  }

  /**
   * The command-line state of a run of these tests, of the failed ones on a rerun; null where the
   * configuration makes its state itself.
   */
  @Nullable
  public CidrCommandLineState createState(@NotNull ExecutionEnvironment env, @NotNull Executor executor, @Nullable CidrTestScope failedTests) {
    return null;
  }

  /**
   * The state that runs a framework's tests with the configuration's launcher: the test program
   * gets the option followed by the tests' patterns joined by the framework's separator; with no
   * tests chosen it runs them all.
   */
  @NotNull
  protected CidrCommandLineState createFrameworkState(@NotNull ExecutionEnvironment env, @NotNull Executor executor,
                                                      @Nullable CidrTestScope failedTests,
                                                      @NotNull CidrTestWithScopeElementsFramework<?> framework,
                                                      @NotNull String option) {
    C configuration = myConfiguration;
    return new CidrTestCommandLineState<>(configuration, configuration.createLauncher(env), env, executor, failedTests,
                                          () -> CidrTestScope.createEmptyTestScope(framework.getPatternSeparatorInCommandLine())) {
      @Override
      public void prepareCommandLine(@NotNull GeneralCommandLine commandLine) {
        String pattern = testScope().getAsPattern();
        if (!pattern.isEmpty()) commandLine.addParameter(option + pattern);
      }

      @NotNull
      @Override
      protected CidrRerunFailedTestsAction doCreateRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView) {
        return new CidrRerunFailedTestsAction(consoleView, this) {};
      }

      @NotNull
      @Override
      protected CidrTestScopeElement createTestScopeElement(@Nullable String testClass, @Nullable String testMethod) {
        return framework.createTestScopeElementForSuiteAndTest(testClass, testMethod);
      }
    };
  }

  /**
   * A copy of this data that belongs to another configuration.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T extends CidrTestRunConfiguration> CidrTestRunConfigurationData<T> cloneForConfiguration(@NotNull T configuration) {
    try {
      CidrTestRunConfigurationData<T> result = (CidrTestRunConfigurationData<T>)super.clone();
      result.myConfiguration = configuration;
      return result;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
