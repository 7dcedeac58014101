/*
 * Base for actions tied to an Xcode project file. update reads the project file from the event's
 * data context and hides and disables the action when there is none; otherwise subclasses decide
 * through isEnabled and isVisible. By default the action is enabled unless the IDE is in dumb mode
 * and the action is not dumb-aware, and it is always visible.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbService;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCProjectAction extends AnAction {

  protected OCProjectAction(final @NotNull Supplier<String> text, final @NotNull Supplier<String> description, final @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected static @Nullable PBXProjectFile getProjectFile(final @NotNull DataContext context) {
    return AppCodeDataKeys.PROJECT_FILE.getData(context);
  }

  @Override
  public void update(final @NotNull AnActionEvent event) {
    PBXProjectFile projectFile = getProjectFile(event.getDataContext());

    // The null checks short-circuit, so isEnabled and isVisible are only ever called with a
    // non-null project file, as their @NotNull parameters require.
    event.getPresentation().setEnabled(projectFile != null && isEnabled(projectFile, event));
    event.getPresentation().setVisible(projectFile != null && isVisible(projectFile, event));
  }

  public boolean isEnabled(final @NotNull PBXProjectFile projectFile, final @NotNull AnActionEvent event) {
    return !DumbService.getInstance(projectFile.getProject()).isDumb() || isDumbAware();
  }

  public boolean isVisible(final @NotNull PBXProjectFile projectFile, final @NotNull AnActionEvent event) {
    return true;
  }

}
