/*
 * Adds an editor action that opens the data-breakpoint dialog for the current CIDR debug session,
 * prefilled with an expression taken from the editor. The action is shown only while that session
 * is suspended on a CIDR stack frame of a process that supports watchpoints. On use, a non-blank
 * selection is taken as the expression; otherwise the frame's evaluator is asked for one
 * asynchronously. Every path ends in openDialog, which re-checks the session and wires the
 * dialog's create callback to CidrWatchpointType.createDataBreakpoint.
 */
package com.jetbrains.cidr.execution.debugger.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.actions.handlers.XDebuggerEvaluateActionHandler;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtilKt;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrAddDataBreakpointDialog;
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrAddDataBreakpointFromEditorAction extends AnAction implements DumbAware {

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // The checks in isAvailable read editor data and debugger state, so update is declared to
        // run on the event dispatch thread.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(isAvailable(e));
    }

    /**
     * All conditions must hold: a project and editor in the event, a current suspended session, a
     * current CIDR stack frame, and a debug process reporting watchpoint support; any missing
     * piece hides the action instead of greying it out.
     */
    private static boolean isAvailable(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        Editor editor = e.getData(CommonDataKeys.EDITOR);

        if (project == null || editor == null) return false;

        XDebugSession debugSession = XDebuggerManager.getInstance(project).getCurrentSession();
        if (debugSession == null) return false;
        if (!debugSession.isSuspended()) return false;
        if (CidrDebuggerUtilKt.getCidrCurrentStackFrame(debugSession) == null) return false;

        CidrDebugProcess debugProcess = CidrDebuggerUtilKt.getCidrDebugProcess(debugSession);
        return debugProcess != null && debugProcess.supportsWatchpoints();
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        Editor editor = e.getData(CommonDataKeys.EDITOR);

        if (project == null || editor == null) return;

        XDebugSession debugSession = XDebuggerManager.getInstance(project).getCurrentSession();
        // A missing session yields a null process, so the single null check below also guarantees
        // a non-null session for the isSuspended call.
        CidrDebugProcess debugProcess = debugSession == null ? null : CidrDebuggerUtilKt.getCidrDebugProcess(debugSession);
        if (debugProcess == null) return;
        if (!debugSession.isSuspended()) return;

        // A non-blank selection wins and is used trimmed, e.g. "  buf[i] " becomes "buf[i]", and
        // the evaluator is not consulted.
        var selected = editor.getSelectionModel().getSelectedText();
        if (!StringUtil.isEmptyOrSpaces(selected)) {
            openDialog(project, debugSession, selected.trim());

            return;
        }

        XStackFrame stackFrame = CidrDebuggerUtilKt.getCidrCurrentStackFrame(debugSession);
        XDebuggerEvaluator evaluator = stackFrame == null ? null : stackFrame.getEvaluator();
        // With no current frame or no evaluator, the dialog still opens, just with an empty
        // expression field.
        if (evaluator == null) {
            openDialog(project, debugSession, null);

            return;
        }

        // The expression arrives through a promise whose callback may run off the UI thread, so
        // the dialog is opened through invokeLater.
        var result = XDebuggerEvaluateActionHandler.getExpressionText(evaluator, project, editor);

        result.onSuccess(text -> ApplicationManager.getApplication().invokeLater(() -> {
            // Whitespace-only text is turned into null by nullize, so the dialog opens empty
            // rather than with blanks.
            openDialog(project, debugSession, text == null ? null : StringUtil.nullize(text.trim(), true));
        }));
    }

    /**
     * Because the expression may arrive later, the project may be disposed, another session may be
     * current, or the program may have resumed by then; in any of those cases nothing is shown.
     */
    private static void openDialog(@NotNull Project project, @NotNull XDebugSession debugSession, @Nullable String watchPointText) {
        if (!project.isDisposed() &&
                XDebuggerManager.getInstance(project).getCurrentSession() == debugSession &&
                debugSession.isSuspended()) {
            CidrAddDataBreakpointDialog dialog = new CidrAddDataBreakpointDialog(project, debugSession, watchPointText);

            dialog.setOnCreate(() -> CidrWatchpointType.createDataBreakpoint(project, debugSession, dialog));
            dialog.show();
        }
    }
}
