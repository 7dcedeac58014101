/*
 * Exposes the project's CppFileBuildTargetsService targets to the generic build-configuration
 * machinery; no target is ever offered as the default, so getDefaultTarget returns null.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper

class CppFileBuildConfigurationHelper(private val project: Project) : CidrBuildConfigurationHelper<CppFileBuildConfiguration, CppFileBuildTarget>() {
  override fun getDefaultTarget(): CppFileBuildTarget? = null

  override fun getTargets(): List<CppFileBuildTarget> =
    project
      .service<CppFileBuildTargetsService>()
      .targets
}
