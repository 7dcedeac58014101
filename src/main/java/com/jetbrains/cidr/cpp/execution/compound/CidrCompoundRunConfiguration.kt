package com.jetbrains.cidr.cpp.execution.compound

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget

/**
 * A run configuration that builds and runs several others together; a CMake build profile can
 * be its execution target. Its context names the build system whose targets it runs.
 */
abstract class CidrCompoundRunConfiguration : CLionRunConfiguration<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>> {
  constructor(project: Project, name: String) : super(project, name)
  constructor(project: Project, factory: ConfigurationFactory, name: String) : super(project, factory, name)
  var context: CidrCompoundConfigurationContext? = null
}
