// Stand-in for the host platform's CapturingProcessAdapter: collects a process's output.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public class CapturingProcessAdapter extends ProcessAdapter {
  private final ProcessOutput output;

  public CapturingProcessAdapter(@NotNull ProcessOutput output) {
    this.output = output;
  }

  public CapturingProcessAdapter() {
    this(new ProcessOutput());
  }

  @Override
  public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
    if (outputType == ProcessOutputTypes.STDOUT) output.appendStdout(event.getText());
    else if (outputType == ProcessOutputTypes.STDERR) output.appendStderr(event.getText());
  }

  @Override
  public void processTerminated(@NotNull ProcessEvent event) {
    output.setExitCode(event.getExitCode());
  }

  public @NotNull ProcessOutput getOutput() {
    return output;
  }
}
