package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

/**
 * A run configuration that runs the CMake configure step of the project's CMakeLists.txt in a
 * build profile (CMakeRunProfileState runs it). No kind of it is registered yet.
 */
abstract class CMakeListRunConfiguration(project: Project, name: String) : RunConfigurationBase<Any>(project, name)
