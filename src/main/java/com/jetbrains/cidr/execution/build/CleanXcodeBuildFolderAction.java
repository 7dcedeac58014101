/*
 * Deletes the project's Xcode derived build folder in a background task and reports the outcome in
 * a build notification. The folder is resolved before the task starts, and the action returns
 * without doing anything if it cannot be found. The deletion result is handed back to the
 * application thread with invokeLater, where the notification is shown unless the project has been
 * disposed in the meantime.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrExecutionBundle;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class CleanXcodeBuildFolderAction extends BaseXcodeBuildFolderAction {
  public CleanXcodeBuildFolderAction() {
    super(AppCodeBundle.messagePointer("build.cleanBuildFolder"));
  }

  @Override
  protected void doBuild(@NotNull final Project project) {
    final File buildDir = XcodeBuild.getDerivedBuildFolder(project);
    if (buildDir == null) return;

    // The false argument makes the background task non-cancellable, so the deletion always runs to
    // completion once queued.
    final Task.Backgroundable task = new Task.Backgroundable(project, CidrExecutionBundle.message("build.clean.progress"), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        final boolean succeeded = XcodeBuild.cleanBuildFolder(buildDir);

        // The result is shown from a later event on the application thread, not from the
        // background thread doing the work.
        ApplicationManager.getApplication().invokeLater(() -> {
          // The project may have been closed while the folder was being deleted.
          if (!project.isDisposed()) {
            // Both outcomes use the "build.clean" label as the argument to the finished or failed
            // message, and INFO or ERROR sets the notification style.
            CidrBuild.showBuildNotification(project, succeeded ? MessageType.INFO : MessageType.ERROR, succeeded ?
                                                                                                       CidrExecutionBundle
                                                                                                         .message("build.finished",
                                                                                                                  CidrExecutionBundle
                                                                                                                    .message(
                                                                                                                      "build.clean")) :
                                                                                                       CidrExecutionBundle
                                                                                                         .message("build.failed",
                                                                                                                  CidrExecutionBundle
                                                                                                                    .message(
                                                                                                                      "build.clean")));
          }
        });
      }
    };
    task.queue();
  }
}
