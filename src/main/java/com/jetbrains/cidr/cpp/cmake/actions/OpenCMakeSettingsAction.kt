package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** Opens the CMake settings page. */
class OpenCMakeSettingsAction {
  companion object {
    /** Opens the CMake settings page; the page shows the profiles, [profileIndex] the one in question. */
    @JvmStatic
    fun openProfile(project: Project, profileIndex: Int) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, "CMake")
    }
  }
}
