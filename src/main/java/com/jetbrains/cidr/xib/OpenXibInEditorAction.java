/*
 * An action that opens the selected XibFile in an IDE editor tab. update and actionPerformed both
 * resolve the file through getXibFile, so the action is visible only while that lookup succeeds.
 * If the file can no longer be resolved when the action runs, it does nothing.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenXibInEditorAction extends AnAction implements DumbAware {

  @Override
  public void update(@NotNull final AnActionEvent e) {
    final boolean enabled = getXibFile(e) != null;
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Nullable
  private static XibFile getXibFile(final AnActionEvent e) {
    final Project project = getEventProject(e);
    if (project == null) {
      return null;
    }

    final VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
    final PsiFile psiFile = virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
    if (psiFile == null) {
      return null;
    }

    return psiFile instanceof XibFile ? (XibFile)psiFile : null;
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    final XibFile file = getXibFile(e);
    if (file != null) {
      file.navigateInEditor();
    }
  }
}
