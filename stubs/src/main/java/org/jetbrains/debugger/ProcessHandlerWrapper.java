// Stand-in for the host platform's ProcessHandlerWrapper: the handler of a debug session that follows the debuggee's handler and stops the debug process with it.
package org.jetbrains.debugger;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.xdebugger.XDebugProcess;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

public class ProcessHandlerWrapper extends ProcessHandler {
  private final XDebugProcess myDebugProcess;
  private final ProcessHandler myHandler;

  public ProcessHandlerWrapper(@NotNull XDebugProcess debugProcess, @NotNull ProcessHandler handler) {
    myDebugProcess = debugProcess;
    myHandler = handler;
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        notifyProcessTerminated(event.getExitCode());
      }
    });
  }

  @Override
  protected void destroyProcessImpl() {
    myDebugProcess.stopAsync().onProcessed(ignored -> myHandler.destroyProcess());
  }

  @Override
  protected void detachProcessImpl() {
    myDebugProcess.stopAsync().onProcessed(ignored -> {
      myHandler.detachProcess();
      notifyProcessTerminated(0);
    });
  }

  @Override
  public boolean detachIsDefault() {
    return myHandler.detachIsDefault();
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myHandler.getProcessInput();
  }
}
