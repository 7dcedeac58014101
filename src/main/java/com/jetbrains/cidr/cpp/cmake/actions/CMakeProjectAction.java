/*
 * Base for project actions that are shown and enabled only when the event's context holds a CMake
 * workspace. On each update it may also relabel the action from message keys that subclasses
 * supply, passing the project's flavor type as the message argument, so one key can read
 * differently per flavor.
 */
package com.jetbrains.cidr.cpp.cmake.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeFlavor;
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.project.CidrProjectAction;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public abstract class CMakeProjectAction extends CidrProjectAction {
  protected CMakeProjectAction() {
  }

  protected CMakeProjectAction(@NotNull Supplier<String> text) {
    // The supplier is read once here, so the text is fixed at construction.
    super(text.get());
  }

  protected @Nullable @PropertyKey(resourceBundle = "messages.CLionCMakeBundle") String getActionTextPropertyKey() {
    return null;
  }

  protected @Nullable @PropertyKey(resourceBundle = "messages.CLionCMakeBundle") String getActionDescriptionPropertyKey() {
    return null;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    // Visibility depends only on finding a CMake workspace, and is set even when the event has no
    // project.
    e.getPresentation().setEnabledAndVisible(getCMakeActionWorkspace(e) != null);

    final Project project = e.getProject();
    if (project != null) {
      CMakeFlavor flavor = CMakeProjectFlavorService.getInstance(project).getFlavor();
      final String textKey = getActionTextPropertyKey();
      // The default null key leaves the text as set by the constructor or super.update.
      if (textKey != null) {
        e.getPresentation().setText(CLionCMakeBundle.message(textKey, flavor.getProjectType()));
      }
      final String descriptionKey = getActionDescriptionPropertyKey();
      if (descriptionKey != null) {
        e.getPresentation().setDescription(CLionCMakeBundle.message(descriptionKey, flavor.getProjectType()));
      }
    }
  }

  @Nullable
  public static CMakeWorkspace getCMakeActionWorkspace(final AnActionEvent e) {
    List<CidrWorkspace> workspaces = CidrProjectAction.getActionWorkspaces(e);
    // Returns the first CMake workspace in list order, or null when there is none.
    return (CMakeWorkspace)ContainerUtil.find(workspaces, it -> it instanceof CMakeWorkspace);
  }
}
