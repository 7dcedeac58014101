/*
 * Starts a plain import with no resolver policy for each linked Meson project path, one refresh
 * call per path, in the order the settings list them.
 */
package com.jetbrains.cidr.meson.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.settings.MesonSettings

/**
 * Reloads every linked Meson project: meson reconfigures its build directories and the project model is read anew.
 */
class MesonRefreshProjectAction : DumbAwareAction(MesonBundle.message("action.meson.refresh.text"), null, AllIcons.Actions.Refresh) {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there are no linked settings to read, so the action does nothing.
    val project = e.project ?: return
    for (projectSettings in MesonSettings.getInstance(project).linkedProjectsSettings) {
      ExternalSystemUtil.refreshProject(projectSettings.externalProjectPath, ImportSpecBuilder(project, ID))
    }
  }
}
