// Stand-in for the host platform's CreateDirectoryOrPackageAction: the "New Directory" action, available where a view offers directories.
package com.intellij.ide.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

public class CreateDirectoryOrPackageAction extends AnAction implements DumbAware {
  @Override
  public void update(@NotNull AnActionEvent e) {
    IdeView view = e.getData(LangDataKeys.IDE_VIEW);
    boolean enabled = view != null && e.getData(CommonDataKeys.PROJECT) != null && view.getDirectories().length != 0;
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  /** Creating a directory asks the user for its name; there is no user here, so nothing is made. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    IdeView view = e.getData(LangDataKeys.IDE_VIEW);
    PsiDirectory directory = view == null ? null : view.getOrChooseDirectory();
    if (directory == null) return;
  }
}
