package com.jetbrains.cidr.external.system.workspace

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * Hands the C/C++ modules of an imported external project to the initialized external workspace
 * of the project's system (the one whose client key is the system id), which loads them into the
 * OC model.
 */
class ExternalWorkspaceDataService : AbstractProjectDataService<ExternalModule, Void>() {
  override fun getTargetDataKey(): Key<ExternalModule> = ExternalModule.OC_MODULE_KEY

  override fun postProcess(toImport: MutableCollection<out DataNode<ExternalModule>>,
                           projectData: ProjectData?,
                           project: Project,
                           modelsProvider: IdeModifiableModelsProvider) {
    val systemId = projectData?.owner ?: return
    // Module nodes without an IDE module parent cannot be told apart and are skipped.
    val modules = toImport.mapNotNull { node ->
      ExternalSystemApiUtil.findParent(node, ProjectKeys.MODULE)?.let { it.data to node.data }
    }
    if (modules.isEmpty()) return
    CidrWorkspace.getInitializedWorkspaces(project)
      .filterIsInstance<ExternalWorkspace>()
      .filter { it.getClientKey() == systemId.id }
      .forEach { it.update(modules) }
  }
}
