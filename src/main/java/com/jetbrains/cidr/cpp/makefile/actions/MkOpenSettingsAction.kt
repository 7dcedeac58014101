/*
 * Adds an action, usable during indexing, that opens the settings dialog at the Makefile
 * configurable page.
 */
package com.jetbrains.cidr.cpp.makefile.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.ui.MakefileConfigurable

class MkOpenSettingsAction : DumbAwareAction(MakefileBundle.messagePointer("open.settings.action.name"),
                                             MakefileBundle.messagePointer("open.settings.action.description"),
                                             AllIcons.General.Settings
) {

  override fun actionPerformed(e: AnActionEvent) {
    // The project may be null, for example when no project is open.
    openSettings(e.project)
  }

  companion object {
    /**
     * JvmStatic makes openSettings callable from Java without a companion instance.
     */
    @JvmStatic
    fun openSettings(project: Project?) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project,
                                                        MakefileConfigurable::class.java)
    }
  }
}
