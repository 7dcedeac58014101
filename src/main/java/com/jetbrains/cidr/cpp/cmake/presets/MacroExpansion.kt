/*
 * Expands CMake preset macros of the form `$namespace{name}`. The bound version uses a preset and
 * an expansion policy, and the unbound version uses only a directory path. Any macro that cannot
 * be expanded is returned as its own text. Host system name and path list separator come from a
 * toolchain environment chosen by the preset's toolchain or the default one.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.util.EnvironmentUtil
import com.jetbrains.cidr.cpp.cmake.model.CMakeHostSystemName
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * A null from any branch, such as a `vendor` macro, an unknown namespace or an unknown standard
 * name, falls back to the macro's original text.
 */
fun expandMacroBound(macro: Macro, preset: Preset<*>, policy: ExpansionPolicy) = when (macro.namespace) {
  "vendor" -> null
  "" -> handleStandardMacroBound(macro.value, preset, policy)
  "env" -> policy.expandEnvironmentVariable(macro.value, preset)
  "penv" -> EnvironmentUtil.getValue(macro.value) ?: ""
  else -> null
} ?: macro.toString()

/**
 * Without a preset, `env` macros stay unexpanded, and so do `generator` and `presetName`.
 */
fun expandMacroUnbound(macro: Macro, containingDirPath: Path) = when (macro.namespace) {
  "vendor" -> null
  "" -> handleStandardMacroUnbound(macro.value, containingDirPath)
  "env" -> null
  "penv" -> EnvironmentUtil.getValue(macro.value) ?: ""
  else -> null
} ?: macro.toString()

private fun handleStandardMacroBound(value: String, preset: Preset<*>, policy: ExpansionPolicy): String? = when (value) {
  "pathListSep" -> expandPathListSep(preset)
  "sourceDir" -> policy.expandSourceDirMacro(preset)
  "sourceParentDir" -> policy.expandSourceParentDirMacro(preset)
  "dollar" -> "$"
  "hostSystemName" -> expandHostSystemName(preset)
  "fileDir" -> preset.file.parent.toString()
  "generator" -> preset.generator
  "presetName" -> preset.name
  "sourceDirName" -> preset.schema.projectPath.fileName.toString()
  else -> null
}

private fun handleStandardMacroUnbound(value: String, filePath: Path): String? = when (value) {
  "pathListSep" -> expandPathListSep()
  "sourceDir" -> filePath.toString()
  "sourceParentDir" -> "${filePath}${FileSystems.getDefault().separator}.."
  "dollar" -> "$"
  "hostSystemName" -> expandHostSystemName()
  "fileDir" -> filePath.parent.toString()
  "generator", "presetName" -> null
  "sourceDirName" -> filePath.fileName.toString()
  else -> null
}

private fun expandHostSystemName(preset: Preset<*>? = null): String? =
  getCppEnvironmentFromPresetOrDefault(preset)?.let { CMakeHostSystemName.fromCppEnvironment(it).name }

private fun expandPathListSep(preset: Preset<*>? = null): String? =
  getCppEnvironmentFromPresetOrDefault(preset)?.let { it.toolSet.pathSeparator.toString() }

/**
 * A build preset uses its configure preset's toolchain. When no toolchain exists, this returns
 * null and the macro stays unexpanded.
 */
private fun getCppEnvironmentFromPresetOrDefault(preset: Preset<*>?): CPPEnvironment? {
  val toolchainName = when (preset) {
    is ConfigurePreset -> preset.toolchainName
    is BuildPreset -> preset.configurePreset.toolchainName
    else -> null
  }
  val toolchains = CPPToolchains.getInstance()
  return (toolchains.getToolchainByNameOrDefault(toolchainName) ?: toolchains.defaultToolchain)?.let {
    CPPToolchains.createCPPEnvironment(null, it, EnvironmentProblems(), false)
  }
}
