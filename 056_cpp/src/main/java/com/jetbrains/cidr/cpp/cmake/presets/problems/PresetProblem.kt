package com.jetbrains.cidr.cpp.cmake.presets.problems

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * A problem found in a presets file, shown against that file. Line and column are 0-based; -1 means
 * the position is not known.
 */
open class PresetProblem(val project: Project, val file: VirtualFile, val text: String) {
  open fun getLine(): Int = -1

  open fun getColumn(): Int = -1
}
