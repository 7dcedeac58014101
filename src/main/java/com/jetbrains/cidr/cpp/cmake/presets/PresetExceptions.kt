package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.presets.problems.PresetProblem
import java.nio.file.Path

/** Neither CMakePresets.json nor CMakeUserPresets.json exists in the project directory. */
class NoPresetFilesException : PresetParsingException("CMake presets files do not exist")

/** A preset that was read but cannot become a profile. */
class InvalidPresetException(val presetName: String, val file: Path, message: String, val preset: Preset<*>? = null)
  : PresetParsingException(message) {
  fun asProblem(project: Project): PresetProblem =
    PresetProblem(project = project, configFile = file, message = message ?: presetName, preset = preset)
}
