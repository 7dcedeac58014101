package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.execution.configurations.ConfigurationType;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test producer of one test framework: the framework finds the test, the suite or the file's
 * tests at a location, and only the targets the producer accepts run them.
 */
public abstract class CidrTestRunConfigurationProducer<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>, TEST_OBJECT extends CidrTestScopeElement>
  extends CidrTestRunConfigurationBaseProducer<BC, TARGET, CONFIGURATION, TEST_OBJECT> {
  protected CidrTestRunConfigurationProducer(@NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(binder);
  }

  @Deprecated
  protected CidrTestRunConfigurationProducer(@NotNull ConfigurationType configurationType,
                                             @NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(configurationType, binder);
  }

  @Override
  protected abstract boolean isTestTarget(@NotNull TARGET target);

  protected abstract @NotNull CidrTestLangSupport getTestFramework();

  /** The test the framework finds at the location's element: the test, its suite, or the file. */
  @Override
  @SuppressWarnings("unchecked")
  protected @Nullable TEST_OBJECT findTestObject(@NotNull Location<?> location) {
    return (TEST_OBJECT)getTestFramework().findTestObject(location.getPsiElement());
  }

  @Override
  public @NotNull String getPatternSeparatorInCommandLine() {
    return getTestFramework().getPatternSeparatorInCommandLine();
  }
}
