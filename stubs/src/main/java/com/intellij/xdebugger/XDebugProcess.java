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

  /** Adds the process's own actions to the session tab's tool bars; none by default. */
  public void registerAdditionalActions(@NotNull com.intellij.openapi.actionSystem.DefaultActionGroup leftToolbar,
                                        @NotNull com.intellij.openapi.actionSystem.DefaultActionGroup topToolbar,
                                        @NotNull com.intellij.openapi.actionSystem.DefaultActionGroup settings) {
  }

  /** What adds the process's own tabs to the session's UI; it adds none by default. */
  public @NotNull com.intellij.xdebugger.ui.XDebugTabLayouter createTabLayouter() {
    return new com.intellij.xdebugger.ui.XDebugTabLayouter();
  }

  /** The text the debugger shows of the session's state. */
  public @org.jetbrains.annotations.Nls String getCurrentStateMessage() {
    return XDebuggerBundle.message("debugger.state.message.connected");
  }

  /** Whether the session's commands (step, resume) can be sent now. */
  public boolean checkCanPerformCommands() {
    return true;
  }

  /** Whether the session may set the breakpoints as soon as it starts. */
  public boolean checkCanInitBreakpoints() {
    return true;
  }

  /** The handlers that set the process's kinds of breakpoints; none by default. */
  public com.intellij.xdebugger.breakpoints.XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    return new com.intellij.xdebugger.breakpoints.XBreakpointHandler<?>[0];
  }

  public void resume(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
  }

  public void startStepOver(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
  }

  public void startStepInto(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
  }

  public void startStepOut(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
  }

  public void startPausing() {
  }

  public void runToPosition(@NotNull XSourcePosition position, @Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
  }

  /** Stops the process; the promise is done once it has stopped. */
  public @NotNull org.jetbrains.concurrency.Promise<Object> stopAsync() {
    stop();
    return org.jetbrains.concurrency.Promises.resolvedPromise(null);
  }

  /** The evaluator of the session's current frame, null when there is no frame. */
  public @org.jetbrains.annotations.Nullable com.intellij.xdebugger.evaluation.XDebuggerEvaluator getEvaluator() {
    com.intellij.xdebugger.frame.XStackFrame frame = getSession().getCurrentStackFrame();
    return frame == null ? null : frame.getEvaluator();
  }
}
