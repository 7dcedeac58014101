// Stand-in for the host platform's look-up of where a project keeps its configuration.
package com.intellij.workspaceModel.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.workspace.jps.JpsProjectConfigLocation
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

fun Project.getJpsProjectConfigLocation(virtualFileUrlManager: VirtualFileUrlManager): JpsProjectConfigLocation? {
  val basePath = basePath ?: return null
  val projectDir = virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(basePath))
  return JpsProjectConfigLocation.DirectoryBased(projectDir, projectDir.append(".idea"))
}
