package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapRootId
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/**
 * Names header search roots stably, so module maps cached for a root are found again.
 */
interface ModuleMapRootIDService {
  fun getRootID(root: HeadersSearchRoot): ModuleMapRootId?

  companion object {
    @JvmStatic
    fun getInstance(): ModuleMapRootIDService =
      ApplicationManager.getApplication().getService(ModuleMapRootIDService::class.java)
  }
}
