package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeFlavor
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService

/** Whether the project is a CMake project of the given flavor; false without a project. */
internal fun checkFlavor(project: Project?, flavor: CMakeFlavor): Boolean =
  project != null && CMakeProjectFlavorService.getInstance(project).flavor.uniqueId == flavor.uniqueId
