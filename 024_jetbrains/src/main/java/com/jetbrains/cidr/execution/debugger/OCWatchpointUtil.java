/*
 * Helpers for creating watchpoints from debugger tree values. addWatchpoint builds watchpoint
 * properties for a physical value and adds a breakpoint of the registered watchpoint type inside a
 * write action. showWatchpointEditor opens the breakpoint editor balloon over the selected tree
 * row.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.cidr.execution.debugger.OCWatchpointType.OCWatchpointProperties;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;

import java.awt.Point;
import java.awt.Rectangle;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UtilityClass")
public class OCWatchpointUtil {
  /**
   * Returns null if the value is not an OCPhysicalValue, if its project has no current session, or
   * if that session's process is not an OCDebugProcess. The properties are taken from the current
   * session's process, which need not be the value's own process.
   */
  @Nullable
  static XBreakpoint<OCWatchpointProperties> addWatchpoint(XValue valueContainer, final LLWatchpoint.AccessType accessType, final LLWatchpoint.Lifetime stackFrame) {
    if (!(valueContainer instanceof OCPhysicalValue))
      return null;

    final OCPhysicalValue value = (OCPhysicalValue) valueContainer;
    final XDebuggerManager debuggerManager = XDebuggerManager.getInstance(value.getProcess().getProject());
    final XDebugSession currentSession = debuggerManager.getCurrentSession();
    if (currentSession == null)
      return null;

    final XDebugProcess xdebugProcess = currentSession.getDebugProcess();
    if (!(xdebugProcess instanceof OCDebugProcess))
      return null;

    final OCDebugProcess debugProcess = (OCDebugProcess) xdebugProcess;
    // The watchpoint breakpoint type is looked up among the registered extensions.
    final OCWatchpointType bt = OCWatchpointType.EXTENSION_POINT_NAME.findExtension(OCWatchpointType.class);

    final OCWatchpointProperties properties = new OCWatchpointProperties();
    properties.setDebugProcess(debugProcess);
    properties.setOriginalPosition(debugProcess.getSession().getCurrentPosition());
    properties.setAccessType(accessType);
    properties.setEvaluationExpression(value.getEvaluationExpression());
    properties.setLifetime(stackFrame);

    // Adding a breakpoint changes the breakpoint manager's state, so it runs in a write action,
    // and the created breakpoint is returned from execute().
    return new WriteAction<XBreakpoint<OCWatchpointProperties>>() {
      @Override
      protected void run(Result<XBreakpoint<OCWatchpointProperties>> res) throws Throwable {
        res.setResult(debuggerManager.getBreakpointManager().addBreakpoint(bt, properties));
      }
    }.execute().getResultObject();
  }

  static void showWatchpointEditor(XValueNodeImpl node, XBreakpoint<OCWatchpointProperties> breakpoint, Project project) {
    final XDebuggerTree tree = node.getTree();
    // The balloon is anchored at the center of the first selected row, so a row must be selected
    // when this is called.
    Rectangle bounds = tree.getRowBounds(tree.getSelectionRows()[0]);
    DebuggerUIUtil.showBreakpointEditorBalloon(project, new Point((int)bounds.getCenterX(), (int)bounds.getCenterY()), tree, false, breakpoint);
  }
}
