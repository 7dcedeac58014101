// Stand-in for the Ruby plugin's RubyLocalRunner: runs a Ruby command line on this machine and collects its output.
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.context.RubyRunnerExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class RubyLocalRunner {
  private final Project myProject;

  public RubyLocalRunner(@Nullable Project project) {
    myProject = project;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  /** The environment the run starts from. */
  public @NotNull Map<String, String> getParentEnv() {
    return new HashMap<>(System.getenv());
  }

  protected @NotNull ProcessHandler createProcessHandlerInner(@NotNull RubyCommandLine commandLine, @Nullable String runnerId)
    throws ExecutionException {
    return new CapturingProcessHandler(commandLine);
  }

  /** Starts the command line and, for a run in the same thread, waits for its end (at most the timeout) and gives its output. */
  public @Nullable ProcessOutput execute(@NotNull RubyRunnerExecutionContext context) throws ExecutionException {
    RubyCommandLine commandLine = new RubyCommandLine(context.getCommandLine(), false);
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE);
    commandLine.withEnvironment(getParentEnv());
    if (context.getWorkingDirPath() != null) commandLine.withWorkDirectory(context.getWorkingDirPath());
    ProcessHandler handler = createProcessHandlerInner(commandLine, null);
    ProcessOutput output = new ProcessOutput();
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (outputType == ProcessOutputTypes.STDERR) output.appendStderr(event.getText());
        else if (outputType == ProcessOutputTypes.STDOUT) output.appendStdout(event.getText());
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        output.setExitCode(event.getExitCode());
      }
    });
    handler.startNotify();
    if (!context.isInSameThread()) return null;
    boolean finished = context.getTimeoutSec() < 0 ? handler.waitFor() : handler.waitFor(context.getTimeoutSec() * 1000L);
    if (!finished) {
      output.setTimeout();
      handler.destroyProcess();
    }
    return output;
  }
}
