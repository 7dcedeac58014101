/*
 * Gives the OC workspace storage the id of the module the roots synchronizer already holds. It
 * returns null when there is no such module or when that module is not a ModuleBridge.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceStorageCustomizer
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

class OCWorkspaceStorageCustomizerImpl : OCWorkspaceStorageCustomizer {
  override fun getModuleId(project: Project): ModuleId? {
    val module = OCRootsSynchronizer.getInstance(project).getModuleIfExists()
    return (module as? ModuleBridge)?.moduleEntityId
  }
}
