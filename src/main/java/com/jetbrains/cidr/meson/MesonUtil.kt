package com.jetbrains.cidr.meson

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings

object MesonUtil {
  const val MESON_BUILD_FILE_NAME: String = "meson.build"

  /**
   * Only a file named exactly meson.build counts; directories and null never do.
   */
  fun isMesonFile(file: VirtualFile?): Boolean =
    file != null && !file.isDirectory && file.name == MESON_BUILD_FILE_NAME

  /**
   * Links the Meson project in [projectDir] (unless it is linked already), initializes the Meson
   * workspace on it and starts the project's import.
   */
  fun linkMesonProject(project: Project, projectDir: VirtualFile) {
    val settings = MesonSettings.getInstance(project)
    if (settings.getLinkedProjectSettings(projectDir.path) == null) {
      settings.linkProject(MesonProjectSettings().apply { externalProjectPath = projectDir.path })
    }
    MesonWorkspace.getInstance(project).initialize(VfsUtilCore.virtualToIoFile(projectDir))
    ExternalSystemUtil.refreshProject(projectDir.path, ImportSpecBuilder(project, ID))
  }
}
