package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.execution.run.CleanFilter
import com.jetbrains.cidr.cpp.makefile.execution.run.FileNameFilter
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper

/**
 * The make targets of a Makefile project, as its targets manager holds them.
 */
class MakefileBuildConfigurationHelper(private val project: Project) :
  CidrBuildConfigurationHelper<MakefileBuildConfiguration, MakefileBuildTarget>() {
  override fun getTargets(): List<MakefileBuildTarget> = project.service<MakefileBuildTargetsManager>().getTargets()

  /** The targets that get a run configuration of their own: not a clean target, not an object file. */
  override fun getRunTargets(): List<MakefileBuildTarget> = targets.filter { CleanFilter.test(it) && FileNameFilter.test(it) }
}
