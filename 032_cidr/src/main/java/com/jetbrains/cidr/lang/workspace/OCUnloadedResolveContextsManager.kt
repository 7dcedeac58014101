/*
 * Project service interface that lists unloaded resolve contexts, either for one source file or
 * for the whole project, and reports whether it is ready.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface OCUnloadedResolveContextsManager {
  companion object {
    @JvmStatic
    fun getInstanceOrNull(project: Project): OCUnloadedResolveContextsManager? =
      ServiceManager.getService(project, OCUnloadedResolveContextsManager::class.java)
  }

  fun getAllUnloadedContextsForFile(sourceFile: VirtualFile): List<OCUnloadedResolveContext>

  fun getAllUnloadedContexts(): List<OCUnloadedResolveContext>

  fun isReady(): Boolean
}
