// Stand-in for the host platform's ModuleManager: the project's modules, one per module entity of the workspace model.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge

/**
 * Each call builds a new manager, and each read of modules builds new module objects; the platform
 * keeps one ModuleManager service per project.
 */
class ModuleManager private constructor(private val project: Project) {
  private class StandInModule(private val project: Project, override val moduleEntityId: ModuleId) : ModuleBridge {
    override fun getName(): String = moduleEntityId.name
    override fun getProject(): Project = project
    override fun getModuleTypeName(): String? =
      WorkspaceModel.getInstance(project).currentSnapshot.resolve(moduleEntityId)?.type?.name
    override fun equals(other: Any?): Boolean = other is StandInModule && other.project == project && other.moduleEntityId == moduleEntityId
    override fun hashCode(): Int = moduleEntityId.hashCode()
    override fun toString(): String = "Module: '${moduleEntityId.name}'"
  }

  val modules: Array<Module>
    get() = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .map { StandInModule(project, it.symbolicId) as Module }.toList().toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}
