/*
 * Base action that opens the settings dialog for a configurable class chosen by a subclass, and is
 * shown only while the subclass reports it available. update asks isAvailable again on every
 * presentation refresh. actionPerformed passes the event's project, which may be null, to
 * ShowSettingsUtil.
 */
package com.jetbrains.cidr.cpp.profiling.actions;

import com.intellij.codeInspection.InspectionsBundle;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;

import org.jetbrains.annotations.NotNull;

public abstract class MemoryProfileEditSettingsAction extends AnAction {
  public MemoryProfileEditSettingsAction() {
    super(InspectionsBundle.messagePointer("inspection.action.edit.settings"), InspectionsBundle.messagePointer("inspection.action.edit.settings"), AllIcons.General.Settings);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Shows the action when available and hides it otherwise.
    e.getPresentation().setEnabledAndVisible(isAvailable());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), getConfigurableClass());
  }

  protected abstract boolean isAvailable();

  /**
   * The raw class is handed to showSettingsDialog, which opens the configurable of that type.
   */
  protected abstract Class getConfigurableClass();
}
