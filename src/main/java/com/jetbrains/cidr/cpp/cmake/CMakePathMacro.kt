package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import java.io.File

/**
 * A CMake target macro whose value is a file of the current target's configuration; it expands to
 * the file's path, or to an empty string when there is none.
 */
abstract class CMakePathMacro(name: String?, description: String?) : CMakeTargetMacro(name, description) {
  protected abstract fun expandPath(configuration: CMakeConfiguration, project: Project): File?

  override fun expand(configuration: CMakeConfiguration, project: Project): String = expandPath(configuration, project)?.path.orEmpty()
}
