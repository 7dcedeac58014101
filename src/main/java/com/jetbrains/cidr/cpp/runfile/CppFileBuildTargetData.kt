/*
 * Holds the project, the run configuration's name and object, the environment settings and the run
 * options from which build targets and their names are derived.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.project.Project

data class CppFileBuildTargetData (
  val project: Project,
  val runConfigurationName: String,
  @Deprecated("Should not be used unless there is a reason for it")
  val runConfiguration: CppFileRunConfiguration,
  val isPassParentEnvs: Boolean,
  val envs: Map<String, String>,
  val cppFileRunConfigurationData: CppFileRunConfigurationOptions.Data
)
