/*
 * Ruby process runner for CocoaPods commands. It hands process creation to a caller-supplied
 * factory and sets LC_ALL to UTF-8 in the child environment. runRubyInPath builds a command line
 * of the SDK's interpreter followed by the given arguments, falling back to /usr/bin/ruby when the
 * SDK carries no Ruby data. It runs the command in the calling thread with the given timeout and
 * working directory and returns the collected output.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.projectRoots.Sdk;
import com.jetbrains.cidr.lang.OCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.jetbrains.plugins.ruby.ruby.run.RubyLocalRunner;
import org.jetbrains.plugins.ruby.ruby.run.context.RubyRunnerExecutionContext;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;

public class CocoaPodsShellRunner extends RubyLocalRunner {

  /**
   * Builds the ProcessHandler for a command line; the runner passes allocatePty from the command
   * line's own setting.
   */
  public interface HandlerFactory {
    ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine, @Nullable String runnerId, boolean allocatePty) throws ExecutionException;
  }

  final @NotNull HandlerFactory handlerFactory;

  public CocoaPodsShellRunner(@NotNull HandlerFactory handlerFactory) {
    super(null);
    this.handlerFactory = handlerFactory;
  }

  @Override
  protected @NotNull ProcessHandler createProcessHandlerInner(@NotNull RubyCommandLine commandLine, @Nullable String runnerId) throws ExecutionException {
    // All process creation is routed through the factory given to the constructor, instead of the
    // base runner's own handler.
    ProcessHandler processHandler = handlerFactory.createProcessHandler(commandLine, runnerId, commandLine.isAllocatePty());
    return processHandler;
  }

  @Override
  public @NotNull Map<String, String> getParentEnv() {
    // Copies the base environment into a new map, so the override below does not change the map
    // the base returned.
    HashMap<@NonNls String, @NonNls String> env = new HashMap<>(super.getParentEnv());
    // Replaces any inherited LC_ALL, so the child process runs with a UTF-8 locale.
    env.put("LC_ALL", "UTF-8");
    return env;
  }

  public static @NotNull ProcessOutput runRubyInPath(@Nullable Sdk sdk, int timeoutSec, @NotNull HandlerFactory handlerFactory,
                                                     @Nullable String workingDir, List<String> args) throws ExecutionException {
    List<String> cmdline = new ArrayList<>();
    // The interpreter comes first, then the arguments. For example, arguments ["-S", "pod",
    // "install"] with an SDK that has no Ruby data give /usr/bin/ruby -S pod install.
    cmdline.add(getInterpreterPath(sdk));
    cmdline.addAll(args);
    // A new runner per call; inSameThread(timeoutSec) runs the process in the caller's thread with
    // that timeout, and a null workingDir is passed as is.
    ProcessOutput output = new CocoaPodsShellRunner(handlerFactory)
      .execute(RubyRunnerExecutionContext.create(cmdline)
                 .withSdk(sdk)
                 .inSameThread(timeoutSec)
                 .withWorkingDirPath(workingDir));
    // A same-thread run is expected to yield output, and a null result is reported through the
    // log.
    OCLog.LOG.assertTrue(output != null);
    return output;
  }

  private static @NonNls @NotNull String getInterpreterPath(@Nullable Sdk sdk) {
    final RubySdkAdditionalData data = RubySdkAdditionalData.from(sdk);
    // When the SDK has no Ruby data attached, the fixed system interpreter path is used instead.
    return data != null ? data.getInterpreterPath(sdk) : "/usr/bin/ruby";
  }
}
