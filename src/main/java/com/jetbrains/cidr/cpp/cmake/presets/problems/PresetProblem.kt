package com.jetbrains.cidr.cpp.cmake.presets.problems

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.cpp.cmake.presets.Preset
import java.nio.file.Path

/**
 * A problem found in a presets file, shown against that file. Line and column are 0-based; -1 means
 * the position is not known.
 */
open class PresetProblem(val project: Project, val file: VirtualFile, val text: String) {
  open fun getLine(): Int = -1

  open fun getColumn(): Int = -1

  /** The preset the problem is about, if one. */
  var preset: Preset<*>? = null
    private set

  constructor(project: Project, configFile: Path, message: String, preset: Preset<*>? = null) :
    this(project, VirtualFileManager.getInstance().findFileByNioPath(configFile) ?: error("Path $configFile cannot be found in VFS"), message) {
    this.preset = preset
  }
}
