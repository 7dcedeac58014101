package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper

/**
 * Finds the external build targets of the project, as [CLionExternalBuildManager] holds them, and
 * their build configurations.
 */
class CLionExternalBuildConfigurationHelper(private val project: Project)
  : CidrBuildConfigurationHelper<CLionExternalBuildConfiguration, CLionExternalBuildTarget>() {
  override fun getTargets(): List<CLionExternalBuildTarget> = CLionExternalBuildManager.getInstance(project).targets
}

/** The page of the external build targets, by its name in the settings. */
private const val EXTERNAL_TARGETS_SETTINGS_PAGE = "Custom Build Targets"

/** Opens the settings at the page of the external build targets, where [target] (if any) is edited. */
fun showExternalTargetSettings(project: Project, target: CLionExternalBuildTarget?) {
  ShowSettingsUtil.getInstance().showSettingsDialog(project, EXTERNAL_TARGETS_SETTINGS_PAGE)
}
