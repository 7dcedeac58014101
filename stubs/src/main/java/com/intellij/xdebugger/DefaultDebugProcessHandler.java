// Stand-in for the host platform's DefaultDebugProcessHandler: the process handler of a debug session that has no process of its own.
package com.intellij.xdebugger;

import com.intellij.execution.process.NopProcessHandler;

public class DefaultDebugProcessHandler extends NopProcessHandler {
  @Override
  public boolean detachIsDefault() {
    return true;
  }
}
