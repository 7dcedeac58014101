package com.jetbrains.cidr.cpp.cmake.model

/**
 * The generator CMake runs with: its type and the extra generator named with it, as in
 * "CodeBlocks - Unix Makefiles".
 */
data class CMakeGeneratorSpec(val generatorType: CMakeGeneratorType, val extraGeneratorName: String? = null) {
  /** The value of CMake's -G option: "Extra - Generator", or the generator alone. */
  fun asCommandLineOption(): String = extraGeneratorName?.let { "$it - ${generatorType.name}" } ?: generatorType.name

  companion object {
    @JvmField
    val NONE: CMakeGeneratorSpec = CMakeGeneratorSpec(CMakeGeneratorType.NONE)

    @JvmStatic
    fun createFromGeneratorName(generatorName: String, extraGeneratorName: String?): CMakeGeneratorSpec =
      if (generatorName.isEmpty()) NONE
      else CMakeGeneratorSpec(CMakeGeneratorType.fromGeneratorSpec(generatorName), extraGeneratorName?.ifEmpty { null })

    /** The generator a CMake cache was made with (CMAKE_GENERATOR, CMAKE_EXTRA_GENERATOR), or null when it names none. */
    @JvmStatic
    fun readGeneratorFromCMakeCache(cacheFile: CMakeCacheFile): CMakeGeneratorSpec? {
      val generatorName = cacheFile.getVariableValue("CMAKE_GENERATOR") ?: return null
      return createFromGeneratorName(generatorName, cacheFile.getVariableValue("CMAKE_EXTRA_GENERATOR"))
    }
  }
}
