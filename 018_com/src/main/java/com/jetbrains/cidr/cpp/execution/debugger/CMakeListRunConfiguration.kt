package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings

/**
 * A run configuration that runs the CMake configure step of the project's CMakeLists.txt in a
 * build profile (CMakeRunProfileState runs it). No kind of it is registered yet.
 */
abstract class CMakeListRunConfiguration(project: Project, name: String) : RunConfigurationBase<Any>(project, name) {
  companion object {
    /** The names of the project's enabled CMake profiles, the ones a configure step can run in. */
    @JvmStatic
    fun getSupportedProfiles(project: Project): List<String> = CMakeSettings.getInstance(project).activeProfiles.map { it.name }
  }
}
