package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/**
 * The CMake project directory of [project] as the profile's environment sees it; the environments
 * built here run on the local file system, so the local path is given.
 */
@Suppress("UNUSED_PARAMETER")
fun getProjectPathInEnvironment(project: Project, environment: CPPEnvironment): String =
  CMakeWorkspace.getInstance(project).projectPath.toString()
