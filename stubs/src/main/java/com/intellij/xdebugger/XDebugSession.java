// Stand-in for the host platform's XDebugSession: one running debug session and its current position.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XStackFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XDebugSession extends XDebugSessionProperties {
  com.intellij.openapi.actionSystem.DataKey<XDebugSession> DATA_KEY = com.intellij.openapi.actionSystem.DataKey.create("XDebugSessionTab.XDebugSession");

  boolean isSuspended();

  boolean isStopped();

  @Nullable XStackFrame getCurrentStackFrame();

  @Nullable XSourcePosition getCurrentPosition();

  @NotNull String getSessionName();

  /** The threads of the suspended program; null while it runs. */
  default @Nullable com.intellij.xdebugger.frame.XSuspendContext getSuspendContext() {
    return null;
  }

  /** Asks the debugger views to show the values anew. */
  default void rebuildViews() {
  }

  /** Shows the place the program is suspended at. */
  default void showExecutionPoint() {
  }

  /** Adds a listener told of the session's pauses, resumes and stop. */
  default void addSessionListener(@NotNull XDebugSessionListener listener) {
  }

  /** Makes the breakpoints of the session inactive (or active again). */
  default void setBreakpointsMuted(boolean muted) {
  }

  /** What the run tool window shows of the session; none until the UI shows the session. */
  default @Nullable com.intellij.execution.ui.RunContentDescriptor getRunContentDescriptor() {
    return null;
  }

  /** The tabs of the session; none until the UI shows the session. */
  default com.intellij.execution.ui.RunnerLayoutUi getUI() {
    return null;
  }

  /** Adds a listener that is removed when {@code parentDisposable} is disposed. */
  default void addSessionListener(@NotNull XDebugSessionListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    addSessionListener(listener);
  }

  /** The console of the session; none until the UI shows the session. */
  default @Nullable com.intellij.execution.ui.ConsoleView getConsoleView() {
    return null;
  }

  /** Tells that the program stopped at the breakpoint; true when the session stays suspended (there is no condition to check here). */
  default boolean breakpointReached(@NotNull com.intellij.xdebugger.breakpoints.XBreakpoint<?> breakpoint, @Nullable String evaluatedLogExpression,
                                    @NotNull com.intellij.xdebugger.frame.XSuspendContext suspendContext) {
    positionReached(suspendContext);
    return true;
  }

  /** Tells that the program is suspended in the context. */
  default void positionReached(@NotNull com.intellij.xdebugger.frame.XSuspendContext suspendContext) {
  }

  /** Hands the project's breakpoints to the process's handlers. */
  default void initBreakpoints() {
  }

  default void setPauseActionSupported(boolean isSupported) {
  }

  default void stop() {
  }

  default void setBreakpointVerified(@NotNull com.intellij.xdebugger.breakpoints.XLineBreakpoint<?> breakpoint) {
  }

  default void setBreakpointInvalid(@NotNull com.intellij.xdebugger.breakpoints.XLineBreakpoint<?> breakpoint, @Nullable String errorMessage) {
  }

  default boolean isBreakpointMuted() {
    return areBreakpointsMuted();
  }

  default void setBreakpointMuted(boolean muted) {
    setBreakpointsMuted(muted);
  }

  default boolean areBreakpointsMuted() {
    return false;
  }

  /** Whether the session debugs native and managed code at once. */
  default boolean isMixedMode() {
    return false;
  }

  /** Whether the program is paused (suspended, or being shown as such). */
  default boolean isPaused() {
    return isSuspended();
  }

  default void setCurrentStackFrame(@NotNull com.intellij.xdebugger.frame.XExecutionStack executionStack, @NotNull XStackFrame frame,
                                    boolean isTopFrame) {
  }

  default @Nullable XSourcePosition getTopFramePosition() {
    return getCurrentPosition();
  }

  default void stepOver(boolean ignoreBreakpoints) {
  }

  default void stepInto() {
  }

  default void stepOut() {
  }

  default void forceStepInto() {
  }

  default void pause() {
  }

  default void runToPosition(@NotNull XSourcePosition position, boolean ignoreBreakpoints) {
  }

  default void resume() {
  }

  default void sessionResumed() {
  }

  default <V extends com.intellij.xdebugger.stepping.XSmartStepIntoVariant> void smartStepInto(
    @NotNull com.intellij.xdebugger.stepping.XSmartStepIntoHandler<V> handler, @NotNull V variant) {
  }

  default void updateBreakpointPresentation(@NotNull com.intellij.xdebugger.breakpoints.XLineBreakpoint<?> breakpoint,
                                            @Nullable javax.swing.Icon icon, @Nullable String errorMessage) {
  }

  default void updateExecutionPosition() {
  }

  default void removeSessionListener(@NotNull XDebugSessionListener listener) {
  }

  default @Nullable com.intellij.execution.configurations.RunProfile getRunProfile() {
    return null;
  }

  default void reportMessage(@NotNull String message, @NotNull com.intellij.openapi.ui.MessageType type) {
    reportMessage(message, type, null);
  }

  /** Shows a message of the session to the user. */
  default void reportMessage(@NotNull String message, @NotNull com.intellij.openapi.ui.MessageType type,
                             @Nullable javax.swing.event.HyperlinkListener listener) {
  }
}
