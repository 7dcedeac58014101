/*
 * Narrows the standard new-directory action in the Project pane. When an IDE view and a project
 * are present and that pane is current, the action is shown and enabled only if exactly one item
 * is selected and it is a directory reference or a PSI directory. In other views the base class's
 * update result stands.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateDirectoryOrPackageAction;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.jetbrains.cidr.xcode.model.PBXFileReference;

import org.jetbrains.annotations.NotNull;

public class OCNewDirAction extends CreateDirectoryOrPackageAction {
  @Override
  public void update(@NotNull final AnActionEvent e) {
    // The base update runs first; this method only overrides its result for the Project pane.
    super.update(e);

    final IdeView view = e.getData(LangDataKeys.IDE_VIEW);
    final Project project = e.getData(CommonDataKeys.PROJECT);

    if (view != null && project != null && "ProjectPane".equals(ProjectView.getInstance(project).getCurrentViewId())) {
      final boolean enabled = isAvailable(e);
      e.getPresentation().setEnabledAndVisible(enabled);
    }
  }

  private static boolean isAvailable(@NotNull final AnActionEvent e) {
    final Object[] selectedItems = e.getData(PlatformDataKeys.SELECTED_ITEMS);

    if (selectedItems != null && selectedItems.length == 1) {
      final Object object = selectedItems[0];
      // For example, a single file reference to a plain file gives false, and two selected
      // directories give false through the length check.
      return object instanceof PBXFileReference ? ((PBXFileReference)object).isDirectoryRef() : object instanceof PsiDirectory;
    }

    return false;
  }
}
