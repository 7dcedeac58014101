// Stand-in for the host platform's ExternalSystemNodeAction: an action on a node of the external projects view. That view
// is not here: the action acts on the project's node, the imported data of the project linked for its system.
package com.intellij.openapi.externalSystem.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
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
    T data = project == null || systemId == null ? null : getProjectNodeData(project, systemId);
    if (project == null || systemId == null || data == null) return;
    perform(project, systemId, data, e);
  }

  /** The data of the first linked project of the system, when it is the kind the action takes. */
  private @Nullable T getProjectNodeData(@NotNull Project project, @NotNull ProjectSystemId systemId) {
    for (ExternalProjectInfo info : ProjectDataManager.getInstance().getExternalProjectsData(project, systemId)) {
      DataNode<ProjectData> node = info.getExternalProjectStructure();
      if (node != null && myExternalDataClazz.isInstance(node.getData())) return myExternalDataClazz.cast(node.getData());
    }
    return null;
  }

  protected abstract void perform(@NotNull Project project, @NotNull ProjectSystemId projectSystemId, @NotNull T externalData,
                                  @NotNull AnActionEvent e);
}
