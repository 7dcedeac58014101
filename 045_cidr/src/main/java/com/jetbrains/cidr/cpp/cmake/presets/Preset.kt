package com.jetbrains.cidr.cpp.cmake.presets

import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import java.io.File
import java.nio.file.Path

/** A preset read from a presets file; [hidden] left null counts as visible. */
sealed class Preset<P : Preset<P>>(val name: String, val hidden: Boolean?, val file: Path) {
  abstract fun toCMakeProfile(): CMakeSettings.Profile

  companion object {
    /** The CMake option that names the preset to configure with. */
    const val presetOption: String = "--preset"
  }
}

/**
 * The preset the CMake options name: the value of the last "--preset NAME" or "--preset=NAME"
 * ("" when the option ends the list); null when no option names one.
 */
fun getPresetName(options: List<String>): String? {
  var result: String? = null
  options.forEachIndexed { i, option ->
    when {
      option == Preset.presetOption -> result = options.getOrNull(i + 1) ?: ""
      option.startsWith(Preset.presetOption + "=") -> result = option.substring(Preset.presetOption.length + 1)
    }
  }
  return result
}

/** A configure preset with its inherited fields already merged in. */
class ConfigurePreset(name: String,
                      hidden: Boolean?,
                      file: Path,
                      val displayName: String?,
                      val generator: String?,
                      val binaryDir: String?,
                      val cacheVariables: Map<String, String>) : Preset<ConfigurePreset>(name, hidden, file) {

  /** The profile CMake is generated with: -G for the generator and -D for each cache variable but the build type. */
  override fun toCMakeProfile(): CMakeSettings.Profile {
    val options = buildList {
      generator?.let { add("-G \"$it\"") }
      cacheVariables.filterKeys { it != BUILD_TYPE }.forEach { (key, value) -> add("-D$key=$value") }
    }.joinToString(" ")
    val sourceDir = file.parent?.toString() ?: ""
    val dir = binaryDir?.replace("\${sourceDir}", sourceDir)?.replace("\${presetName}", name)
    return CMakeSettings.Profile(name = name,
                                 enabled = false,
                                 generationOptions = options.ifEmpty { null },
                                 generationDir = dir?.let { File(it) },
                                 fromPreset = true,
                                 buildType = cacheVariables[BUILD_TYPE] ?: "Debug",
                                 displayName = displayName ?: name)
  }

  companion object {
    const val BUILD_TYPE: String = "CMAKE_BUILD_TYPE"
  }
}

/** A build preset: the profile of its configure preset, under its own name and build configuration. */
class BuildPreset(name: String,
                  hidden: Boolean?,
                  file: Path,
                  val configurePreset: String?,
                  val configuration: String?,
                  private val configurePresets: Map<String, ConfigurePreset>) : Preset<BuildPreset>(name, hidden, file) {

  override fun toCMakeProfile(): CMakeSettings.Profile {
    val configure = configurePreset?.let { configurePresets[it] }
                    ?: throw InvalidPresetException(name, file, "Build preset '$name' names no known configure preset", this)
    val profile = configure.toCMakeProfile()
    return CMakeSettings.Profile(name, name, configuration ?: profile.buildType, profile.toolchainName, profile.generationOptions,
                                 profile.passSystemEnvironment, profile.additionalEnvironment, profile.generationDir, profile.buildOptions,
                                 profile.enabled, profile.noGenerator, profile.storageLocation, profile.fromPreset)
  }
}
