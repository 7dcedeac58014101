// Stand-in for the host platform's ExecutionDataKeys: data keys of the run a context belongs to.
package com.intellij.openapi.actionSystem;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;

public final class ExecutionDataKeys {
  private ExecutionDataKeys() {
  }

  public static final DataKey<ExecutionEnvironment> EXECUTION_ENVIRONMENT = DataKey.create("executionEnvironment");

  public static final DataKey<RunProfile> RUN_PROFILE = DataKey.create("runProfile");
}
