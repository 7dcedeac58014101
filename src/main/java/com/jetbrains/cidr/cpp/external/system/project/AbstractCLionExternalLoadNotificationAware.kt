package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * Finds the build files of an external build system whose project is not yet loaded. A project is
 * linked when an initialized external workspace of this system is linked to its directory.
 */
abstract class AbstractCLionExternalLoadNotificationAware : ExternalSystemUnlinkedProjectAware {
  /**
   * Links the project in [projectDir] with this system and loads it.
   */
  abstract fun linkAndLoadProject(project: Project, projectDir: VirtualFile)

  override fun isLinkedProject(project: Project, externalProjectPath: String): Boolean =
    CidrWorkspace.getInitializedWorkspaces(project)
      .filterIsInstance<ExternalWorkspace>()
      .any { it.getClientKey() == systemId.id && it.isLinked && FileUtil.pathsEqual(it.projectPath.toString(), externalProjectPath) }

  /**
   * A path that is no directory on the disk (any more) is not linked.
   */
  override fun linkAndLoadProject(project: Project, externalProjectPath: String) {
    val projectDir = LocalFileSystem.getInstance().findFileByPath(externalProjectPath) ?: return
    if (projectDir.isDirectory) {
      linkAndLoadProject(project, projectDir)
    }
  }
}
