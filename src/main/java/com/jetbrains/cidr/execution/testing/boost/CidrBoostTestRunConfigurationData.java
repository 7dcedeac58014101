/*
 * Ties the generic test run configuration data to the Boost framework. Validation checks the
 * chosen suite or test against the framework's test objects. A run passes the chosen tests to the
 * test binary after the --run_test= option. Suite and test are joined with the scope separator,
 * not a dot.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tests a Boost.Test run configuration runs; a suite or test the framework does not find is reported.
 */
public class CidrBoostTestRunConfigurationData extends CidrTestRunConfigurationData<CidrTestRunConfiguration> {
  /**
   * The constructor as a function, so data can be made from a configuration alone.
   */
  public static final Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> FACTORY = CidrBoostTestRunConfigurationData::new;

  public CidrBoostTestRunConfigurationData(@NotNull CidrTestRunConfiguration configuration) {
    super(configuration);
  }

  @Override
  public void checkData() throws RuntimeConfigurationException {
    // This inherited check is skipped in pattern mode, with no suite set, or while the editor's
    // lightweight validation is on.
    checkTestObject(CidrBoostTestFramework.getInstance());
  }

  @Override
  public CidrCommandLineState createState(@NotNull ExecutionEnvironment env, @NotNull Executor executor, @Nullable CidrTestScope failedTests) {
    // The option already ends in "=", so the pattern is appended directly and the two form one
    // argument, such as --run_test= followed by the pattern.
    return createFrameworkState(env, executor, failedTests, CidrBoostTestFramework.getInstance(), "--run_test=");
  }

  /**
   * Boost names a test by its suite path: suite/test.
   */
  @NotNull
  @Override
  public String formatTestMethod() {
    // Suite Outer and test check give Outer/check, and no test gives just Outer. A missing suite
    // becomes empty, so test check alone gives /check.
    return StringUtil.notNullize(myTestSuite) + (myTestName == null ? "" : CidrTestScopeElement.SEPARATOR + myTestName);
  }
}
