/*
 * Adds a module node for an external project to a project data tree. The node is named after the
 * project directory unless the project already has a single suitable module to reuse. The reuse
 * check runs on the UI thread under a write action, because it records external-system options on
 * that module. Only after that does it create a MODULE child of projectNode and attach
 * externalModuleNode beneath it. withName copies ModuleData with both name fields replaced.
 */
package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.project.stateStore
import com.jetbrains.cidr.external.system.model.ExternalModule
import java.nio.file.Path

internal fun attachExternalModule(
  project: Project,
  systemId: ProjectSystemId,
  projectPath: Path,
  projectNode: DataNode<ProjectData>,
  externalModuleNode: DataNode<ExternalModule>
) {
  val moduleType = ModuleTypeManager.getInstance().defaultModuleType.id
  // Falls back to the default store folder under projectPath when the state store reports no
  // directory store path.
  val projectStorePath = project.stateStore.directoryStorePath ?: projectPath.resolve(Project.DIRECTORY_STORE_FOLDER)

  // This is a var because the reuse branch below may replace it with an existing module's name,
  // for example a directory name of "app" becoming a lone module's name of "app-main".
  var moduleName = projectPath.fileName.toString()
  val moduleData = ModuleData(
    moduleName,
    systemId,
    moduleType,
    moduleName,
    ExternalSystemApiUtil.toCanonicalPath(projectStorePath.toString()),
    ExternalSystemApiUtil.toCanonicalPath(projectPath.toString())
  )

  // reuse existing module if the condition is satisfied
  invokeAndWaitIfNeeded(ModalityState.NON_MODAL) {
    ApplicationManager.getApplication().runWriteAction(Computable {
      val modules = ModuleManager.getInstance(project).modules
      // With zero modules or more than one, nothing is reused and the directory name stays.
      if (modules.size == 1) {
        val moduleObject = modules[0]
        if (moduleObject.moduleTypeName == moduleType) {
          // existing module must be attached using this module linker or without any `external.system.id`
          val modulePropertyManager = ExternalSystemModulePropertyManager.getInstance(moduleObject)
          val externalSystemId = modulePropertyManager.getExternalSystemId()
          // A module linked to a different external system is left alone, so its name is not
          // taken.
          if (externalSystemId == null || externalSystemId == systemId.id) {
            moduleName = moduleObject.name
            modulePropertyManager.setExternalOptions(systemId, moduleData.withName(moduleName), projectNode.data)
          }
        }
      }
    })
  }

  // withName is applied again because moduleData still carries the directory name when an existing
  // module was reused.
  val moduleNode = projectNode.createChild(ProjectKeys.MODULE, moduleData.withName(moduleName))
  moduleNode.addChild(externalModuleNode)
}

private fun ModuleData.withName(name: String): ModuleData {
  return ModuleData(name, owner, moduleTypeId, name, moduleFileDirectoryPath, linkedExternalProjectPath)
}
