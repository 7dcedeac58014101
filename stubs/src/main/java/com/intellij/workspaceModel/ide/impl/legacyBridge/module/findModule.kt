// Stand-in for the host platform's module look-up of a module entity: the module of an open project whose model holds the entity.
package com.intellij.workspaceModel.ide.impl.legacyBridge.module

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge

fun ModuleEntity.findModule(snapshot: EntityStorage): ModuleBridge? {
  val id = symbolicId
  for (project in ProjectManager.getInstance().openProjects) {
    if (WorkspaceModel.getInstance(project).currentSnapshot.resolve(id) == null) continue
    val module = ModuleManager.getInstance(project).modules.firstOrNull { (it as? ModuleBridge)?.moduleEntityId == id }
    if (module != null) return module as ModuleBridge
  }
  return null
}
