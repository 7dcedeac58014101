/*
 * Opens the settings dialog at the page named by the bundle's meson message, with the project
 * passed through even when it is null.
 */
package com.jetbrains.cidr.meson.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.meson.bundle.MesonBundle

/**
 * Opens the Meson settings page.
 */
class MesonOpenSettingsAction : DumbAwareAction(MesonBundle.message("action.meson.open.settings.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, MesonBundle.message("meson"))
  }
}
