package com.jetbrains.cidr.cpp.cmake.presets

import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import java.io.File
import java.nio.file.Path

/** A preset read from a presets file; [hidden] left null counts as visible. */
sealed class Preset<P : Preset<P>>(val name: String, val hidden: Boolean?, val file: Path) {
  abstract fun toCMakeProfile(): CMakeSettings.Profile

  /** The schema that read the preset; it gives the project directory the macros expand to. */
  lateinit var schema: Schema
    internal set

  abstract val generator: String?

  /** The environment the preset sets for CMake, read by its `$env{NAME}` macros. */
  abstract val environment: Map<String, String>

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
                      override val generator: String?,
                      val binaryDir: String?,
                      val cacheVariables: Map<String, ParsedCacheVariable>,
                      override val environment: Map<String, String> = emptyMap(),
                      val toolchainName: String? = null) : Preset<ConfigurePreset>(name, hidden, file) {

  /** The profile CMake is generated with: -G for the generator and -D for each cache variable but the build type. */
  /** The cache variables with their macros expanded for this preset. */
  private val variables get() = cacheVariables.mapValues { CacheVariable(it.value.boundTo(this)) }

  override fun toCMakeProfile(): CMakeSettings.Profile {
    val options = buildList {
      generator?.let { add("-G \"$it\"") }
      variables.filterKeys { it != BUILD_TYPE }.forEach { (key, variable) -> add(variable.toCMakeArgument(key)) }
    }.joinToString(" ")
    val dir = binaryDir?.let { MacroString(it, this).expand(ExpandToIdeaMacroPolicy()) }
    return CMakeSettings.Profile(name = name,
                                 enabled = false,
                                 generationOptions = options.ifEmpty { null },
                                 generationDir = dir?.let { File(it) },
                                 fromPreset = true,
                                 buildType = variables[BUILD_TYPE]?.value?.toString() ?: "Debug",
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
                  val configurePresetName: String?,
                  val configuration: String?,
                  private val configurePresets: Map<String, ConfigurePreset>) : Preset<BuildPreset>(name, hidden, file) {

  val configurePreset: ConfigurePreset
    get() = configurePresetName?.let { configurePresets[it] }
            ?: throw InvalidPresetException(name, file, "Build preset '$name' names no known configure preset", this)

  override val generator: String? get() = configurePreset.generator

  override val environment: Map<String, String> get() = configurePreset.environment

  override fun toCMakeProfile(): CMakeSettings.Profile {
    val profile = configurePreset.toCMakeProfile()
    return CMakeSettings.Profile(name, name, configuration ?: profile.buildType, profile.toolchainName, profile.generationOptions,
                                 profile.passSystemEnvironment, profile.additionalEnvironment, profile.generationDir, profile.buildOptions,
                                 profile.enabled, profile.noGenerator, profile.storageLocation, profile.fromPreset)
  }
}
