/*
 * Chooses, for each Run or Debug launch of an app configuration, between the base runner's session
 * and a debug session, depending on executor, device target and extension-debugging setting.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeAppRunner extends AppCodeRunner {
  @NotNull
  @Override
  public String getRunnerId() {
    return "AppRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Only the plain Run and Debug executors are accepted; any other executor, such as coverage,
    // is left to other runners.
    if (!DefaultRunExecutor.EXECUTOR_ID.equals(executorId) &&
        !DefaultDebugExecutor.EXECUTOR_ID.equals(executorId)) {
      return false;
    }
    return super.canRun(executorId, profile);
  }

  @Override
  @Nullable
  protected RunContentDescriptor startSession(CidrCommandLineState state, ExecutionEnvironment env, boolean isDevice)
    throws ExecutionException {
    // The executor id is compared with the literal "Debug", so Run and every other id give false.
    boolean isDebug = "Debug".equals(env.getExecutor().getId());

    RunProfile runProfile = env.getRunProfile();
    // Only AppCodeAppRunConfiguration profiles can ask for extension debugging; other profile
    // types give false.
    final boolean configuredForExtensionsDebugging = runProfile instanceof AppCodeAppRunConfiguration &&
                                               ((AppCodeAppRunConfiguration)runProfile).isConfiguredForExtensionsDebugging();

    //TODO: Should we always do this on devices?
    if (!isDebug && !isDevice || configuredForExtensionsDebugging) {
      return super.startSession(state, env, isDevice);
    } else {
      // The third argument is true only for a device Run routed here, and false for a real Debug
      // launch.
      return startDebugSession(state, env, !isDebug).getRunContentDescriptor();
    }
  }
}
