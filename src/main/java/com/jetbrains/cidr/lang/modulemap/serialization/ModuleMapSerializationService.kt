/*
 * Declares the project service that writes module maps out and reads them back for a given set of
 * header search roots, each under a progress indicator.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

interface ModuleMapSerializationService {
  fun serializeModuleMaps (indicator: ProgressIndicator)

  fun deserializeModuleMaps (indicator: ProgressIndicator, roots : Set<HeadersSearchRoot>) : Set<HeadersSearchRoot>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleMapSerializationService = project.getService(ModuleMapSerializationService::class.java)
  }
}
