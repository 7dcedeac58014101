// Stand-in for the host platform's CapturingProcessRunner: runs a handler to its end and returns
// what the adapter it makes captured.
package com.intellij.execution.process;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public class CapturingProcessRunner {
  private final ProcessOutput output = new ProcessOutput();
  private final ProcessHandler handler;

  public CapturingProcessRunner(@NotNull BaseProcessHandler<?> handler) {
    this(handler, CapturingProcessAdapter::new);
  }

  public CapturingProcessRunner(@NotNull ProcessHandler handler,
                                @NotNull Function<? super ProcessOutput, ? extends ProcessAdapter> processAdapterProducer) {
    this.handler = handler;
    handler.addProcessListener(processAdapterProducer.apply(output));
  }

  public @NotNull ProcessOutput runProcess() {
    handler.startNotify();
    handler.waitFor();
    return output;
  }

  public @NotNull ProcessOutput runProcess(int timeoutInMilliseconds) {
    handler.startNotify();
    if (timeoutInMilliseconds <= 0) {
      handler.waitFor();
    }
    else if (!handler.waitFor(timeoutInMilliseconds)) {
      handler.destroyProcess();
      output.setTimeout();
    }
    return output;
  }

  /** Waits for the end, stopping the process when the indicator is cancelled. */
  public @NotNull ProcessOutput runProcess(@Nullable ProgressIndicator indicator) {
    handler.startNotify();
    while (!handler.waitFor(100)) {
      if (indicator != null && indicator.isCanceled()) {
        handler.destroyProcess();
        output.setCancelled();
        break;
      }
    }
    return output;
  }

  /** Waits at most {@code timeoutInMilliseconds} (no limit when 0 or less), stopping the process when the indicator is cancelled. */
  public @NotNull ProcessOutput runProcess(@NotNull ProgressIndicator indicator, int timeoutInMilliseconds) {
    handler.startNotify();
    long deadline = timeoutInMilliseconds > 0 ? System.currentTimeMillis() + timeoutInMilliseconds : Long.MAX_VALUE;
    while (!handler.waitFor(100)) {
      if (indicator.isCanceled()) {
        handler.destroyProcess();
        output.setCancelled();
        break;
      }
      if (System.currentTimeMillis() >= deadline) {
        handler.destroyProcess();
        output.setTimeout();
        break;
      }
    }
    return output;
  }
}
