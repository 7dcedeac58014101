package com.jetbrains.cidr.meson.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.settings.MesonSettings

/**
 * Deletes the build directory of every profile of the linked Meson projects, then reloads them, so that meson
 * configures them from scratch.
 */
class MesonCleanAndRefreshProjectAction : DumbAwareAction(MesonBundle.message("action.meson.clean.and.refresh.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    for (projectSettings in MesonSettings.getInstance(project).linkedProjectsSettings) {
      for (profile in projectSettings.profiles) {
        profile.getBuildPath(project).toFile().deleteRecursively()
      }
      ExternalSystemUtil.refreshProject(projectSettings.externalProjectPath, ImportSpecBuilder(project, ID))
    }
  }
}
