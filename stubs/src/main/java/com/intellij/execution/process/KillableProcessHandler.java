// Stand-in for the host platform's KillableProcessHandler: a process handler whose process can be killed.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class KillableProcessHandler extends OSProcessHandler {
  public KillableProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public KillableProcessHandler(@NotNull Process process, @NotNull String commandLine) {
    super(process, commandLine);
  }

  private volatile boolean myShouldKillProcessSoftly;

  public void killProcess() {
    if (myShouldKillProcessSoftly) myProcess.destroy();
    else myProcess.destroyForcibly();
  }

  /** Soft kills send the process a signal it can handle (SIGTERM) instead of SIGKILL. */
  public void setShouldKillProcessSoftly(boolean shouldKillProcessSoftly) {
    myShouldKillProcessSoftly = shouldKillProcessSoftly;
  }
}
