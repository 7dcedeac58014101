// Stand-in for the host platform's ProjectDataManager: keeps the imported external project data of each project and
// imports new data through the registered project data services (externalProjectDataService).
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.internal.InternalExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectDataManager {
  private static final ProjectDataManager INSTANCE = new ProjectDataManager();

  /**
   * This is not the instance ProjectDataManagerImpl.getInstance gives, so the two keep separate
   * imported data; in the platform both name one application service.
   */
  public static @NotNull ProjectDataManager getInstance() {
    return INSTANCE;
  }

  public @NotNull Collection<ExternalProjectInfo> getExternalProjectsData(@NotNull Project project, @NotNull ProjectSystemId systemId) {
    List<ExternalProjectInfo> result = new ArrayList<>();
    for (InternalExternalProjectInfo info : myImported.getOrDefault(project, Collections.emptyMap()).values()) {
      if (info.getProjectSystemId().equals(systemId)) result.add(info);
    }
    return result;
  }

  /** Stores the changed data of an imported project, in place of what was stored for its path. */
  public void updateExternalProjectData(@NotNull Project project, @NotNull ExternalProjectInfo externalProjectInfo) {
    if (externalProjectInfo instanceof InternalExternalProjectInfo info) {
      myImported.computeIfAbsent(project, p -> new ConcurrentHashMap<>()).put(info.getExternalProjectPath(), info);
    }
  }

  private static final ExtensionPointName<AbstractProjectDataService<?, ?>> DATA_SERVICE_EP =
    ExtensionPointName.create("com.intellij.externalProjectDataService");

  private final Map<Project, Map<String, InternalExternalProjectInfo>> myImported = new ConcurrentHashMap<>();

  /**
   * Keeps the resolved project data and hands the nodes of each registered data service's key to it (importData,
   * then postProcess).
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void importData(@NotNull DataNode<ProjectData> node, @NotNull Project project) {
    // Services run here in extension order with an empty models provider and nothing committed;
    // the platform's manager also orders the services and removes data the new import no longer
    // holds.
    ProjectData projectData = node.getData();
    updateExternalProjectData(project, new InternalExternalProjectInfo(projectData.getOwner(), projectData.getLinkedExternalProjectPath(), node));
    IdeModifiableModelsProvider modelsProvider = new IdeModifiableModelsProvider() {
    };
    List<AbstractProjectDataService<?, ?>> services = DATA_SERVICE_EP.getExtensionList();
    for (AbstractProjectDataService service : services) {
      service.importData(ExternalSystemApiUtil.findAllRecursively(node, service.getTargetDataKey()), projectData, project, modelsProvider);
    }
    for (AbstractProjectDataService service : services) {
      service.postProcess(ExternalSystemApiUtil.findAllRecursively(node, service.getTargetDataKey()), projectData, project, modelsProvider);
    }
  }
}
