/*
 * Adds a debugger value-tree action that opens the data-breakpoint dialog for a chosen value. It
 * is visible whenever the event's session has a CIDR debug process, enabled only when that process
 * supports watchpoints and CidrWatchpointUtil accepts the node's value, and on perform prefills
 * the dialog from a CidrPhysicalValue.
 */
package com.jetbrains.cidr.execution.debugger.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtilKt;
import com.jetbrains.cidr.execution.debugger.CidrWatchpointUtil;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrAddDataBreakpointDialog;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointType;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrAddWatchpointAction extends CidrDisabledInRemdevAction {

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update runs on a background thread; it only reads the session and debug process through
        // the event.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);

        // When the base class has disabled the action, the presentation it set is left untouched.
        if (isDisabled()) return;

        CidrDebugProcess debugProcess = getDebugProcess(e);
        e.getPresentation().setVisible(debugProcess != null);
    }

    @Override
    protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
        final CidrDebugProcess debugProcess = getDebugProcess(e);
        return debugProcess != null &&
               debugProcess.supportsWatchpoints() &&
               CidrWatchpointUtil.canAddWatchpoint(node.getValueContainer());
    }

    /**
     * Shared by update and isEnabled; null when the event carries no session or the session has no
     * CIDR debug process.
     */
    private static @Nullable CidrDebugProcess getDebugProcess(@NotNull AnActionEvent e) {
        XDebugSession debugSession = DebuggerUIUtil.getSession(e);
        return debugSession == null ? null : CidrDebuggerUtilKt.getCidrDebugProcess(debugSession);
    }

    @Override
    protected void perform(@NotNull XValueNodeImpl node, @NotNull String nodeName, @NotNull AnActionEvent e) {
        Project project = e.getProject();
        XDebugSession debugSession = DebuggerUIUtil.getSession(e);
        if (project == null || debugSession == null) return;

        XValue xValue = node.getValueContainer();
        // Only physical values open the dialog, and any other value does nothing. The dialog gets
        // both the evaluation expression and the value itself.
        if (xValue instanceof CidrPhysicalValue physicalValue) {
            CidrAddDataBreakpointDialog dialog = new CidrAddDataBreakpointDialog(
                    project, debugSession, physicalValue.getEvaluationExpression(), physicalValue
            );

            dialog.setOnCreate(() -> CidrWatchpointType.createDataBreakpoint(project, debugSession, dialog));
            dialog.show();
        }
    }
}
