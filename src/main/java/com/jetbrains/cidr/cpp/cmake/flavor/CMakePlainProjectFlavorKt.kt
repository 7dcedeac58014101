/*
 * Top-level helpers: the default flavor id, and a project check that is true only when the CMake
 * workspace is initialized and the active flavor is plain.
 */
@file:JvmName("CMakePlainProjectFlavorKt")

package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

const val DEFAULT_CMAKE_FLAVOR_ID: String = "CMakePlainProjectFlavor"

val Project.isInitializedPlainCMakeProject: Boolean
  get() = CMakeWorkspace.getInstance(this).isInitialized &&
          CMakeProjectFlavorService.getInstance(this).flavor is CMakePlainProjectFlavor
