package com.jetbrains.cidr.lang.workspace.model

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.ModuleId

/**
 * Return [ModuleId] to use for the workspace storage of the project, or null otherwise.
 */
interface OCWorkspaceStorageCustomizer {

  /**
   * Returning null by default lets an extension pass on projects it does not handle.
   */
  fun getModuleId(project: Project): ModuleId? = null

  companion object {

    val EP_NAME = ExtensionPointName.create<OCWorkspaceStorageCustomizer>("cidr.projectModel.ocWorkspaceStorageCustomizer")

    /**
     * The first extension that returns a non-null id wins, so registration order decides; null
     * when none answers.
     */
    fun findModuleId(project: Project): ModuleId? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getModuleId(project) }
  }
}
