/*
 * Opens the project's Podfile in an editor and records the usage. The action is hidden while the
 * focused editor already shows a Podfile, and otherwise follows the base rule that a Podfile must
 * exist.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsUsageTrigger;

import org.jetbrains.annotations.NotNull;

public class EditPodFileAction extends CocoaPodFileAction {
  public EditPodFileAction() {
    super(AppCodeBundle.messagePointer("edit.podfile"));
  }

  @Override
  protected void actionPerformed(@NotNull Project project, @NotNull AnActionEvent event) {
    CocoaPodsUsageTrigger.trigger("openPodfile");
    // The Podfile lookup reads PSI, so it runs inside a read action.
    ReadAction.run(() -> openFile(project));
  }

  @Override
  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    // The editor check comes first; when it is true the Podfile lookup is skipped.
    return !isInsidePodFileEditor(e) && super.isAvailable(project, e);
  }

  private static void openFile(@NotNull Project project) {
    final PsiFile podFile = getPodFile(project);
    VirtualFile file = podFile.getVirtualFile();
    // A Podfile PSI file with no backing virtual file cannot be opened, so it is silently ignored.
    if (file != null) {
      FileEditorManager.getInstance(project).openFile(file, true);
    }
  }
}
