package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The step run before the tests of a test configuration: it looks the configured suite and test up
 * again and stops the run when they are gone. Configurations of the types that are
 * {@link CidrBeforeRunTaskConverter}s get it when they are made.
 */
public class CidrBeforeTestRunTaskProvider extends BeforeRunTaskProvider<CidrBeforeTestRunTaskProvider.CidrBeforeTestRunTask> {
  public static final Key<CidrBeforeTestRunTask> ID = Key.create("CidrBeforeTestRunTask");

  /**
   * A test configuration type whose configurations run this step before their tests.
   */
  public interface CidrBeforeRunTaskConverter {
  }

  public static final class CidrBeforeTestRunTask extends BeforeRunTask<CidrBeforeTestRunTask> {
    public CidrBeforeTestRunTask() {
      super(ID);
      setEnabled(true);
    }
  }

  @Override
  public Key<CidrBeforeTestRunTask> getId() {
    return ID;
  }

  @Override
  public String getName() {
    return CTestingBundle.message("before.test.run.task.name");
  }

  @Nullable
  @Override
  public CidrBeforeTestRunTask createTask(@NotNull RunConfiguration configuration) {
    return configuration instanceof CidrTestRunConfiguration && configuration.getType() instanceof CidrBeforeRunTaskConverter
           ? new CidrBeforeTestRunTask() : null;
  }

  @Override
  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull CidrBeforeTestRunTask task) {
    return configuration instanceof CidrTestRunConfiguration;
  }

  @Override
  public boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration,
                             @NotNull ExecutionEnvironment environment, @NotNull CidrBeforeTestRunTask task) {
    try {
      ((CidrTestRunConfiguration)configuration).getTestData().checkData();
      return true;
    }
    catch (RuntimeConfigurationException e) {
      CidrTestLog.LOG.warn(e.getMessage());
      return false;
    }
  }
}
