package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * An external build system whose build files, opened while their project is not linked, offer to
 * load the project.
 */
interface CLionExternalLoadNotificationAware {
  val systemId: ProjectSystemId

  fun isBuildFile(project: Project, file: VirtualFile): Boolean

  fun isLinkedProject(project: Project, projectPath: String): Boolean

  fun linkAndLoadProject(project: Project, projectDir: VirtualFile)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CLionExternalLoadNotificationAware> =
      ExtensionPointName("com.intellij.clion.externalLoadNotificationAware")
  }
}
