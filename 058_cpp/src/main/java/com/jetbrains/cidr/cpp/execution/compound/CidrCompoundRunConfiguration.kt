package com.jetbrains.cidr.cpp.execution.compound

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

/**
 * A run configuration that builds and runs several others together; a CMake build profile can
 * be its execution target. No kind of it is registered yet.
 */
abstract class CidrCompoundRunConfiguration(project: Project, name: String) : RunConfigurationBase<Any>(project, name)
