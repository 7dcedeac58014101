/*
 * Menu action that opens the crash-report analysis dialog for the current project; it is enabled
 * only when the event carries a project, and actionPerformed checks for a project again before
 * building the dialog.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.symbolication.ui.AnalyzeCrashReportDialog;

import org.jetbrains.annotations.NotNull;

public class AnalyzeCrashReportAction extends AnAction {

  public AnalyzeCrashReportAction() {
    super(AppCodeBundle.messagePointer("analyze.crash.report.title"));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project != null) {
      AnalyzeCrashReportDialog dialog = new AnalyzeCrashReportDialog(project);
      dialog.show();
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }
}
