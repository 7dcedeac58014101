package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;

import org.jetbrains.annotations.NotNull;

/**
 * The tests a CidrCatchTest run configuration runs; a suite or test the framework does not find is reported.
 */
public class CidrCatchTestRunConfigurationData extends CidrTestRunConfigurationData<CidrTestRunConfiguration> {
  public static final Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> FACTORY = CidrCatchTestRunConfigurationData::new;

  public CidrCatchTestRunConfigurationData(@NotNull CidrTestRunConfiguration configuration) {
    super(configuration);
  }

  @Override
  public void checkData() throws RuntimeConfigurationException {
    checkTestObject(CidrCatchTestFramework.getInstance());
  }
}
