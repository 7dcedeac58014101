// Stand-in for the host platform's XDebugProcess: the debugger engine side of a debug session.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(@NotNull XDebugSession session) {
    mySession = session;
  }

  public final @NotNull XDebugSession getSession() {
    return mySession;
  }

  public abstract @NotNull XDebuggerEditorsProvider getEditorsProvider();

  public @Nullable ExecutionConsole createConsole() {
    return null;
  }

  public void sessionInitialized() {
  }

  public void stop() {
  }

  public boolean isDetachDefault() {
    return false;
  }

  /** The process handler of the debuggee; none unless the process has one. */
  protected @Nullable com.intellij.execution.process.ProcessHandler doGetProcessHandler() {
    return null;
  }

  public com.intellij.execution.process.ProcessHandler getProcessHandler() {
    return doGetProcessHandler();
  }

  /** What adds the process's own tabs to the session's UI; it adds none by default. */
  public @NotNull com.intellij.xdebugger.ui.XDebugTabLayouter createTabLayouter() {
    return new com.intellij.xdebugger.ui.XDebugTabLayouter();
  }
}
