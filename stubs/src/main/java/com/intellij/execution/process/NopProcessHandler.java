// Stand-in for the host platform's NopProcessHandler: a process handler with no process behind it.
package com.intellij.execution.process;

import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

public class NopProcessHandler extends ProcessHandler {
  @Override
  protected void destroyProcessImpl() {
    notifyProcessTerminated(0);
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessTerminated(0);
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return null;
  }
}
