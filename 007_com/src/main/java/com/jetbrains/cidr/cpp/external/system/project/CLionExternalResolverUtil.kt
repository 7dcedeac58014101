/*
 * Adds a module node for an external project to the project data tree and attaches the given
 * external-module node beneath it. Module data is built from the project directory name and the
 * settings directory. If the project has exactly one module of the default type, and that module
 * is unbound or bound to this system, its name is adopted and external options are stored on it
 * under a write action on the UI thread.
 */
package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.project.stateStore
import com.jetbrains.cidr.external.system.model.ExternalModule
import java.nio.file.Path

fun attachExternalModule(
  project: Project,
  systemId: ProjectSystemId,
  projectPath: Path,
  projectNode: DataNode<ProjectData>,
  externalModuleNode: DataNode<ExternalModule>,
) {
  val moduleType: String = ModuleTypeManager.getInstance().defaultModuleType.id
  // Falls back to a ".idea" folder inside the project path when the state store reports no
  // directory store path.
  val projectStorePath: Path = project.stateStore.directoryStorePath ?: projectPath.resolve(".idea")
  // Starts as the last segment of the project path, for example "app" for a path ending in
  // "/work/app"; it is a var because an existing module's name may replace it inside the write
  // action.
  var moduleName: String = projectPath.fileName.toString()
  val moduleData = ModuleData(
    moduleName, systemId, moduleType, moduleName,
    ExternalSystemApiUtil.toCanonicalPath(projectStorePath.toString()),
    ExternalSystemApiUtil.toCanonicalPath(projectPath.toString())
  )
  // invokeAndWaitIfNeeded blocks until the write action has run, so moduleName is settled before
  // the module node is created below.
  invokeAndWaitIfNeeded(ModalityState.nonModal()) {
    runWriteAction {
      // Reuse the single existing module of the default type if it is not bound to another external system
      val existingModules = ModuleManager.getInstance(project).modules
      if (existingModules.size == 1) {
        val existingModule = existingModules[0]
        if (existingModule.moduleTypeName == moduleType) {
          val modulePropertyManager = ExternalSystemModulePropertyManager.getInstance(existingModule)
          val moduleSystemId = modulePropertyManager.externalSystemId
          // A null system id means the module is not yet linked to any external system.
          if (moduleSystemId == null || moduleSystemId == systemId.id){
            moduleName = existingModule.name
            val existingModuleData = moduleData.withName(moduleName)
            modulePropertyManager.setExternalOptions(systemId, existingModuleData, projectNode.data)
          }
        }
      }
    }
  }
  // The node is created even when no module was adopted; it then uses the directory-derived name.
  val moduleNode = projectNode.createChild(ProjectKeys.MODULE, moduleData.withName(moduleName))
  moduleNode.addChild(externalModuleNode)
}

/**
 * Copies the other fields and sets both the internal and the external name to the same value.
 */
private fun ModuleData.withName(name: String): ModuleData =
  ModuleData(name, owner, moduleTypeId, name, moduleFileDirectoryPath, linkedExternalProjectPath)
