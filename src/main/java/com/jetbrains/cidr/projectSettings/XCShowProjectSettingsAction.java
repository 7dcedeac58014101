/*
 * Menu action with a localized label that opens the project settings for the event's project,
 * choosing no project file or target. It is enabled only when the event carries a project.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCShowProjectSettingsAction extends AnAction implements DumbAware {
  public XCShowProjectSettingsAction() {
    super(AppCodeBundle.messagePointer("project.settings"));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = getEventProject(e);
    if (project == null) return;
    showSettings(project, null, null);
  }

  /**
   * Shared entry point that forwards to the editor; either the project file or the target may be
   * null.
   */
  public static void showSettings(@NotNull Project project, @Nullable PBXProjectFile pbxProject, @Nullable PBXTarget pbxTarget) {
    XCProjectSettingsEditor.showSettings(project, pbxProject, pbxTarget);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Disabling without a project keeps actionPerformed from reaching its early return in normal
    // use.
    e.getPresentation().setEnabled(getEventProject(e) != null);
  }
}
