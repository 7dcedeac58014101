package com.jetbrains.cidr.cpp.cmake.model

import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.io.File

/**
 * A CMake target as one profile generates it: the build type, the generation directory the build
 * runs in, and the product (the executable or library) the build makes.
 */
class CMakeConfiguration(
  val profileName: String,
  val buildType: String,
  val configurationGenerationDir: File,
  val productFile: File?,
  val buildWorkingDir: File,
  val targetType: TargetType,
) : CidrBuildConfiguration {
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
