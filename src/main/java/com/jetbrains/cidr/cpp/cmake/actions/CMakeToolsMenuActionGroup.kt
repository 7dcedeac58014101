/*
 * Menu group that is disabled when there is no project; otherwise it uses the current CMake
 * flavor's project type as its label and the flavor's tool window icon as its icon.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.actions.NonEmptyActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService

class CMakeToolsMenuActionGroup : NonEmptyActionGroup() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    val project = e.project
    e.presentation.isEnabled = project != null
    // The flavor is read on each update, so the label follows the current value from the project
    // service.
    if (project != null) {
      val flavor = CMakeProjectFlavorService.getInstance(project).flavor
      e.presentation.text = flavor.projectType
      e.presentation.icon = flavor.toolwindowIcon
    }
  }
}
