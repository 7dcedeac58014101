package com.jetbrains.cidr.meson.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.resolver.MesonResolverPolicy
import com.jetbrains.cidr.meson.settings.MesonSettings

/**
 * Reloads the linked Meson projects with the wipe policy, so that meson wipes a configured build directory and
 * configures it from scratch.
 */
class MesonCleanAndRefreshProjectAction : DumbAwareAction(MesonBundle.message("action.meson.clean.and.refresh.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    for (projectSettings in MesonSettings.getInstance(project).linkedProjectsSettings) {
      ExternalSystemUtil.refreshProject(projectSettings.externalProjectPath,
                                        ImportSpecBuilder(project, ID).projectResolverPolicy(MesonResolverPolicy(shouldWipe = true)))
    }
  }
}
