package com.jetbrains.cidr.cpp.cmake.model

import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File

/**
 * A CMake target as one profile generates it: the build type, the generation directory the build
 * runs in, and the product (the executable or library) the build makes.
 */
class CMakeConfiguration(
  val profileId: Int,
  val profileName: String,
  val buildType: String,
  val configurationGenerationDir: File,
  /** The directory CMake generates this target's build files into, below the generation directory. */
  val configurationAndTargetGenerationDir: File,
  val perLanguageSettingsMap: Map<OCLanguageKind, CMakeConfigurationSettings>,
  val linkerFlags: List<String>,
  val sourcesMap: Map<File, CMakeFileSettings>,
  val productFile: File?,
  val buildWorkingDir: File,
  val targetType: TargetType,
  val generator: Generator?,
) : CidrBuildConfiguration {
  constructor(profileName: String, buildType: String, configurationGenerationDir: File, productFile: File?,
              buildWorkingDir: File, targetType: TargetType)
    : this(0, profileName, buildType, configurationGenerationDir, configurationGenerationDir, emptyMap(), emptyList(), emptyMap(),
           productFile, buildWorkingDir, targetType, null)

  /** The source files the target compiles in this configuration. */
  val sources: Collection<File>
    get() = sourcesMap.keys

  /** The CMake generator that made the build files; [isFileApi] tells whether the model was read through the CMake file API. */
  class Generator(@JvmField val name: String, val isFileApi: Boolean) : java.io.Serializable {
    override fun toString(): String = name
  }

  /** The paths macros expand to, as the environment of the profile sees them. */
  class MacroContext(val envProductPath: String?)

  /** Set by the generation that made the configuration; no environment path before that. */
  var macroContext: MacroContext = MacroContext(null)

  /** A configuration is named after the profile that generated it. */
  override val name: String
    get() = profileName

  /** The target this configuration belongs to; set once the target is made from its configurations. */
  lateinit var target: CMakeTarget
    private set

  fun initTarget(target: CMakeTarget) {
    this.target = target
  }

  override fun toString(): String = "$profileName ($buildType)"

  /**
   * The kinds of targets CMake reports, named as the CMake file API names them.
   */
  enum class TargetType {
    EXECUTABLE,
    STATIC_LIBRARY,
    SHARED_LIBRARY,
    MODULE_LIBRARY,
    OBJECT_LIBRARY,
    INTERFACE_LIBRARY,
    UTILITY;

    companion object {
      /** A type name CMake reports that is not one of the above counts as a utility target. */
      @JvmStatic
      fun fromString(name: String?): TargetType = entries.firstOrNull { it.name == name } ?: UTILITY
    }
  }
}
