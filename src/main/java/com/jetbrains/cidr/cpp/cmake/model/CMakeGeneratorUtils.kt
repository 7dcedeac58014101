package com.jetbrains.cidr.cpp.cmake.model

import java.io.File

/**
 * Where the IDE's own files lie in a CMake generation directory.
 */
object CMakeGeneratorUtils {
  /** The file [name] in the CMakeFiles folder of [generationDir], beside CMake's own bookkeeping. */
  @JvmStatic
  fun getCMakeFilesIDEFile(generationDir: File, name: String): File =
    File(File(generationDir, CMakeGenerator.CMAKE_FILES_FOLDER), name)
}
