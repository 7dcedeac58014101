// Stand-in for the host platform's ExternalSystemNodeAction: an action on a node of the external projects view. That view
// is not here, so no node is ever selected and perform is not reached from actionPerformed.
package com.intellij.openapi.externalSystem.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExternalSystemNodeAction<T> extends AnAction {
  protected final Class<T> myExternalDataClazz;

  public ExternalSystemNodeAction(@NotNull Class<T> externalDataClazz) {
    myExternalDataClazz = externalDataClazz;
  }

  protected ProjectSystemId getSystemId(@NotNull AnActionEvent e) {
    return null;
  }

  protected boolean isVisible(@NotNull AnActionEvent e) {
    return e.getProject() != null && getSystemId(e) != null;
  }

  protected boolean isEnabled(@NotNull AnActionEvent e) {
    return e.getProject() != null;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setVisible(isVisible(e));
    e.getPresentation().setEnabled(isEnabled(e));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    ProjectSystemId systemId = getSystemId(e);
    T data = null;
    if (project == null || systemId == null || data == null) return;
    perform(project, systemId, data, e);
  }

  protected abstract void perform(@NotNull Project project, @NotNull ProjectSystemId projectSystemId, @NotNull T externalData,
                                  @NotNull AnActionEvent e);
}
