/*
 * After each completed CMake reload, remaps targets to configuration types and then updates the
 * project's CMake run configurations. It is skipped in unit-test mode unless tests enable it, and
 * does nothing when the reload was canceled.
 */
package com.jetbrains.cidr.cpp.execution.manager

import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListenerSuspending
import com.jetbrains.cidr.cpp.execution.CMakeRunConfigurationType

internal class CMakeRunConfigurationWorkspaceListener : CMakeWorkspaceListenerSuspending {
  override suspend fun reloadingFinished(project: Project, canceled: Boolean) {
    if (CMakeRunConfigurationManagerHelper.ourEnableInTests || !application.isUnitTestMode) {
      if (canceled) return
      CMakeRunConfigurationType.getHelper(project).mapTargetToConfigurationType()
      CLionRunConfigurationManager.getInstance(project).updateRunConfigurations(CMakeRunConfigurationManagerHelper())
    }
  }
}
