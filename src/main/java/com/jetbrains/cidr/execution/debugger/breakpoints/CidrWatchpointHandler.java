/*
 * Arms and disarms watchpoints in the debugger backend for one CIDR debug process, using each
 * breakpoint's properties as shared state: watched value, expression, access type, lifetime, the
 * suspend context the value came from, and the first registration's outcome.
 * addCodepointsInBackend filters out other processes' breakpoints, validates properties and
 * delegates to addWatchpointInBackend, which may re-evaluate the expression. handleWatchpointScope
 * drops a breakpoint by expiration id, and removeCodepointsInBackend deletes backend watchpoints
 * by id.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints;

import com.intellij.execution.ExecutionException;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.debugger.CidrBreakpointStatisticKind;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerValueNotFoundException;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrWatchpointHandler
  extends CidrCleanableBreakpointHandlerBase<XBreakpoint<CidrWatchpointType.CidrWatchpointProperties>, LLWatchpoint> {

  public CidrWatchpointHandler(CidrDebugProcess debugProcess) {
    super(debugProcess, CidrWatchpointType.class, CidrBreakpointStatisticKind.Watchpoint);
  }

  /**
   * @return an empty collection if the watchpoint could not be armed or belongs to another debug process
   */
  @Override
  protected @NotNull Collection<LLWatchpoint> addCodepointsInBackend(@NotNull DebuggerDriver driver,
                                                                     @NotNull XBreakpoint<CidrWatchpointType.CidrWatchpointProperties> breakpoint,
                                                                     long threadId, int frameIndex) throws ExecutionException {
    final CidrWatchpointType.CidrWatchpointProperties properties = breakpoint.getProperties();

    // only handle breakpoints that belong to this debug process
    if (properties == null ||
        properties.getDebugProcess() != myProcess ||
        !myProcess.supportsWatchpoints()) {
      return Collections.emptySet();
    }

    LLValue value = properties.getLLValue();
    String expr = properties.getExpr();
    LLWatchpoint.AccessType accessType = properties.getAccessType();

    // Incomplete properties are reported to the pending registration as a message and to the log
    // as an error, and nothing is armed.
    if (value == null || expr == null || accessType == null) {
      properties.completeInitialRegistration(CidrDebuggerBundle.message("debug.dataBreakpoint.error.incompleteProperties"));
      CidrDebuggerLog.LOG.error("Watchpoint properties are incomplete: " + breakpoint);
      return Collections.emptyList();
    }

    final LLWatchpoint watchpoint;

    try {
      // The stored value counts as current only when the session is suspended now and the
      // properties say their value came from this same suspend context.
      final XSuspendContext suspendContext = myProcess.getSession().getSuspendContext();

      final boolean valueAtCurrentLocation =
        suspendContext != null
        && properties.isValueFromSuspendContext(suspendContext);

      watchpoint = addWatchpointInBackend(
        driver, threadId, frameIndex, properties, valueAtCurrentLocation, convertCondition(breakpoint)
      );

      // Recorded only after a successful add, so a later registration can tell whether the stored
      // value is from the same stop; null then marks the initial registration as successful.
      properties.rememberValueSuspendContext(suspendContext);
      properties.completeInitialRegistration(null);
    } catch (DebuggerCommandException e) {
      properties.completeInitialRegistration(CidrDebuggerUtil.getExceptionMessage(e));
      CidrDebuggerLog.LOG.debug("Failed to arm watchpoint for " + expr, e);

      return Collections.emptyList();
    } catch (ExecutionException e) {
      // Unlike the command failure above, this error propagates to the caller after the
      // registration receives its message.
      properties.completeInitialRegistration(CidrDebuggerUtil.getExceptionMessage(e));
      CidrDebuggerLog.LOG.debug("Failed to refresh the value for watchpoint " + expr, e);

      throw e;
    }

    return Collections.singleton(watchpoint);
  }

  /**
   * Registers the watchpoint in the backend, re-evaluating the watched expression when the stored value cannot be used.
   *
   * @param valueIsCurrent pass true if {@code properties.llValue} originates from this debug process's suspend context
   */
  @ApiStatus.Internal
  public static @NotNull LLWatchpoint addWatchpointInBackend(
    @NotNull DebuggerDriver driver,
    long threadId, int frameIndex,
    @NotNull CidrWatchpointType.CidrWatchpointProperties properties,
    boolean valueIsCurrent,
    @Nullable String condition
  ) throws ExecutionException, DebuggerCommandException {
    // Callers must have set value, expression and access type; a missing one fails with
    // NullPointerException before the backend is touched.
    LLValue value = Objects.requireNonNull(properties.getLLValue());
    String expr = Objects.requireNonNull(properties.getExpr());
    LLWatchpoint.AccessType accessType = Objects.requireNonNull(properties.getAccessType());

    // For drivers whose values are valid only while stopped, a value from another stop is replaced
    // by evaluating expr in the given thread and frame.
    if (driver.isWatchpointValueValidOnlyWhileSuspended() && !valueIsCurrent) {
      value = driver.evaluate(threadId, frameIndex, expr, null);
    }

    LLWatchpoint.Lifetime lifetime = properties.getLifetime();
    LLWatchpoint wp;
    try {
      wp = driver.addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType, condition);
    }
    catch (DebuggerValueNotFoundException e1) {
      // re-evaluate the expression and retry once
      try {
        value = driver.evaluate(threadId, frameIndex, expr, null);
        wp = driver.addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType, condition);
      }
      catch (ExecutionException | DebuggerCommandException e2) {
        // When the retry fails too, the original not-found error is attached as suppressed, so
        // both causes reach the caller.
        e2.addSuppressed(e1);
        throw e2;
      }
    }
    // Reached only on success; the value actually used, re-evaluated or not, is written back for
    // later registrations.
    properties.setLLValue(value);
    return wp;
  }

  /**
   * Only breakpoints owned by this process count as removable; those of another debug process are
   * left in place.
   */
  @Override
  public boolean shouldBreakpointBeRemoved(@NotNull XBreakpoint<CidrWatchpointType.CidrWatchpointProperties> breakpoint) {
    final CidrWatchpointType.CidrWatchpointProperties properties = breakpoint.getProperties();
    return properties != null && properties.getDebugProcess() == myProcess;
  }

  /**
   * An unknown id is ignored; otherwise the codepoint mapping is dropped first and the breakpoint
   * is then removed from the project.
   */
  public void handleWatchpointScope(int expirationId) {
    final XBreakpoint<CidrWatchpointType.CidrWatchpointProperties> breakpoint = getXBreakpoint(expirationId);
    if (breakpoint == null) return;

    unregisterCodepointsMapping(breakpoint);

    final XDebuggerUtil xDebuggerUtil = XDebuggerUtil.getInstance();
    xDebuggerUtil.removeBreakpoint(myProcess.getProject(), breakpoint);
  }

  @Override
  protected void removeCodepointsInBackend(
    @NotNull DebuggerDriver driver,
    @NotNull List<Integer> codepoints,
    @NotNull XBreakpoint<CidrWatchpointType.CidrWatchpointProperties> breakpoint
  ) throws ExecutionException, DebuggerCommandException {
    final CidrWatchpointType.CidrWatchpointProperties properties = breakpoint.getProperties();
    if (properties != null) {
      // Ownership is checked only when properties exist; all given ids then go to a single
      // removeWatchpoint call.
      CidrDebuggerLog.LOG.assertTrue(properties.getDebugProcess() == myProcess);
    }
    driver.removeWatchpoint(codepoints);
  }
}
