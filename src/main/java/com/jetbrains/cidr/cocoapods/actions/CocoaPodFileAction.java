/*
 * Base for IDE actions that work on the project's Podfile. update enables and shows the action
 * only when the event has a project and isAvailable holds, which by default means a Podfile can be
 * found. actionPerformed saves open documents and project settings before handing the project to
 * the subclass hook. Subclasses call getPodFile after that availability check, and
 * isInsidePodFileEditor tells whether the focused editor shows a Podfile.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.configurationStore.StoreUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.lang.OCLog;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public abstract class CocoaPodFileAction extends AnAction {
  public CocoaPodFileAction(@NotNull Supplier<@NlsActions.ActionText String> text) {
    super(text);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = getEventProject(e);
    boolean enabled = project != null && isAvailable(project, e);
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = getEventProject(e);
    if (project == null) return;

    // Flush unsaved editor content and settings first, so whatever the subclass runs sees the
    // current state on disk.
    StoreUtil.saveDocumentsAndProjectSettings(project);
    actionPerformed(project, e);
  }

  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    return CocoaPodsUtils.findPodFile(project) != null;
  }

  protected abstract void actionPerformed(@NotNull Project project, @NotNull AnActionEvent e);

  @NotNull
  protected static PsiFile getPodFile(@NotNull Project project) {
    PsiFile podFile = CocoaPodsUtils.findPodFile(project);
    // Callers are expected to reach this only after isAvailable found a Podfile, so a missing file
    // is logged as an error rather than handled.
    OCLog.LOG.assertTrue(podFile != null);
    return podFile;
  }

  public static boolean isInsidePodFileEditor(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    // Without an editor in the event context there is no document to test, so the answer is false.
    if (editor == null) return false;
    VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
    return CocoaPodsUtils.isPodFile(file);
  }
}
