/*
 * Gathers unloaded resolve contexts from the extensions registered at the named extension point,
 * asking only those that report ready for the project. Both lookups concatenate each ready
 * manager's results in extension order, without removing duplicates.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface OCUnloadedResolveContextsManager {

  companion object {

    val EP_NAME: ExtensionPointName<OCUnloadedResolveContextsManager> = ExtensionPointName(
      "cidr.projectModel.unloadedResolveContextsManager")

    fun getAllUnloadedContexts(project: Project): List<OCUnloadedResolveContext> {
      return readyExtensions(project).flatMap { it.getAllUnloadedContexts(project) }
    }

    fun getAllUnloadedContextsForFile(project: Project, sourceFile: VirtualFile): List<OCUnloadedResolveContext> {
      return readyExtensions(project).flatMap { it.getAllUnloadedContextsForFile(project, sourceFile) }
    }

    /**
     * Readiness is checked again on every call, so a manager that becomes ready later is included
     * from then on.
     */
    private fun readyExtensions(project: Project): List<OCUnloadedResolveContextsManager> {
      return EP_NAME.extensionList.filter { it.isReady(project) }
    }
  }

  /**
   * A manager returning false contributes nothing to either companion lookup.
   */
  fun isReady(project: Project): Boolean

  fun getAllUnloadedContexts(project: Project): List<OCUnloadedResolveContext>

  fun getAllUnloadedContextsForFile(project: Project, sourceFile: VirtualFile): List<OCUnloadedResolveContext>

}
