/*
 * Runs the "pod update" command on the project's Podfile through the console-action base class. It
 * can also report completion to a caller through an optional callback. The action is offered only
 * when the base checks pass and the Podfile already has a lock file.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsUsageTrigger;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateAction extends CocoaPodConsoleAction {
  public UpdateAction() {
    super(AppCodeBundle.messagePointer("cocoa.pods.update"));
  }

  @Override
  protected void actionPerformed(@NotNull Project project, @NotNull AnActionEvent event) {
    performUpdate(getPodFile(project), null);
  }

  /**
   * This records a usage event and then runs the "update" pod command. When a callback is given,
   * it runs once the command finishes, whether or not it succeeded. When no callback is given, no
   * handler is passed at all.
   */
  public static void performUpdate(@NotNull PsiFile podFile, @Nullable Runnable callback) {
    CocoaPodsUsageTrigger.trigger("update");
    performPodCommand("Update", podFile, "update", callback == null ? null : new ActionHandler() {
      @Override
      public void onSuccess(@NotNull final Project project) {
      }

      @Override
      public void onFinished() {
        callback.run();
      }
    });
  }

  @Override
  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    if (!super.isAvailable(project, e)) {
      return false;
    }
    PsiFile podFile = getPodFile(project);
    // An update needs an existing lock file, so a Podfile that has never been installed keeps this
    // action hidden.
    return CocoaPodsUtils.getLockFile(podFile) != null;
  }
}
