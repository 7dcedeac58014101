package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.util.EnvironmentUtil

/** How the macros that depend on where the preset is used expand; null leaves the macro as it is. */
interface ExpansionPolicy {
  fun expandEnvironmentVariable(name: String, preset: Preset<*>): String?

  fun expandSourceDirMacro(preset: Preset<*>): String?

  fun expandSourceParentDirMacro(preset: Preset<*>): String?
}

/**
 * Expands to the values the IDE itself sees: the local project directory, and an environment variable
 * from the preset's environment, else from the IDE's (an unset one is empty, as in CMake).
 */
class ExpandToIdeaMacroPolicy : ExpansionPolicy {
  override fun expandEnvironmentVariable(name: String, preset: Preset<*>): String =
    preset.environment[name] ?: EnvironmentUtil.getValue(name) ?: ""

  override fun expandSourceDirMacro(preset: Preset<*>): String = preset.schema.projectPath.toString()

  override fun expandSourceParentDirMacro(preset: Preset<*>): String = preset.schema.projectPath.resolve("..").toString()
}
