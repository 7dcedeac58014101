/*
 * Menu action that opens the new-file-from-template wizard for the current project. It passes the
 * wizard the project group in context or, only when there is none, the selected virtual file. If
 * the dialog closes with OK, it creates the file. An IOException is logged and shown to the user
 * in an error dialog.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.actions.OCProjectAction;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXGroup;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class NewXcodeFileAction extends OCProjectAction {

  public NewXcodeFileAction() {
    super(AppCodeBundle.messagePointer("create.fromTemplate.title"),
          AppCodeBundle.messagePointer("create.fromTemplate.description"), null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Does nothing without a project or before that project has finished initialising.
    if (project != null && project.isInitialized()) {
      VirtualFile virtualFile = null;
      PBXGroup context = e.getData(AppCodeDataKeys.CONTEXT_GROUP);
      // The selected file is read only as a fallback, so one of the two values passed on is null.
      if (context == null) {
        virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
      }
      final NewXcodeFileWizard wizard = new NewXcodeFileWizard(context, virtualFile, project);
      wizard.show();
      // Files are created only after the dialog closes with OK.
      if (Messages.OK == wizard.getExitCode()) {
        try {
          wizard.createFile();
        }
        catch (IOException e1) {
          OCLog.LOG.warn(e1);
          Messages.showErrorDialog(
                  project, e1.getMessage(), AppCodeBundle.message("project.wizard.cannot.create.file"));
        }
      }
    }
  }
}
