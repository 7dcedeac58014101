/*
 * Models the CMake generators as a closed set of types, each carrying the exact generator name
 * CMake uses, and answers questions about how each one builds. Text goes in through
 * fromGeneratorSpec. That method first checks the list from allKnownGenerators, then the Visual
 * Studio pattern, and falls back to UNKNOWN. The predicates in the companion object then classify
 * the result by equality checks. Because equality needs both the same runtime class and the same
 * name, a parsed value matches a singleton only when it resolves to that singleton.
 */
package com.jetbrains.cidr.cpp.cmake.model

import java.io.Serializable

sealed class CMakeGeneratorType(val name: String) : Serializable {
  /**
   * readResolve hands back the existing singleton after deserialization, so identity checks and
   * equals still hold for objects read back from a stream.
   */
  object NINJA : CMakeGeneratorType("Ninja") { private fun readResolve(): Any = NINJA }
  object NINJA_MULTI : CMakeGeneratorType("Ninja Multi-Config") { private fun readResolve(): Any = NINJA_MULTI }
  object UNIX_MAKEFILES : CMakeGeneratorType("Unix Makefiles") { private fun readResolve(): Any = UNIX_MAKEFILES }
  object BORLAND_MAKEFILES : CMakeGeneratorType("Borland Makefiles") { private fun readResolve(): Any = BORLAND_MAKEFILES }
  object NMAKE_MAKEFILES : CMakeGeneratorType("NMake Makefiles") { private fun readResolve(): Any = NMAKE_MAKEFILES }
  object NMAKE_MAKEFILES_JOM : CMakeGeneratorType("NMake Makefiles JOM") { private fun readResolve(): Any = NMAKE_MAKEFILES_JOM }
  object MSYS_MAKEFILES : CMakeGeneratorType("MSYS Makefiles") { private fun readResolve(): Any = MSYS_MAKEFILES }
  object MINGW_MAKEFILES : CMakeGeneratorType("MinGW Makefiles") { private fun readResolve(): Any = MINGW_MAKEFILES }
  object WATCOM_MAKEFILES : CMakeGeneratorType("Watcom WMake") { private fun readResolve(): Any = WATCOM_MAKEFILES }
  object VS6 : CMakeGeneratorType("Visual Studio 6") { private fun readResolve(): Any = VS6 }
  object VS7 : CMakeGeneratorType("Visual Studio 7") { private fun readResolve(): Any = VS7 }
  object VS7NET : CMakeGeneratorType("Visual Studio 7 .NET 2003") { private fun readResolve(): Any = VS7NET }
  object VS8 : CMakeGeneratorType("Visual Studio 8 2005") { private fun readResolve(): Any = VS8 }
  object VS9 : CMakeGeneratorType("Visual Studio 9 2008") { private fun readResolve(): Any = VS9 }
  object VS10 : CMakeGeneratorType("Visual Studio 10 2010") { private fun readResolve(): Any = VS10 }
  object VS11 : CMakeGeneratorType("Visual Studio 11 2012") { private fun readResolve(): Any = VS11 }
  object VS12 : CMakeGeneratorType("Visual Studio 12 2013") { private fun readResolve(): Any = VS12 }
  object VS14 : CMakeGeneratorType("Visual Studio 14 2015") { private fun readResolve(): Any = VS14 }
  object VS15 : CMakeGeneratorType("Visual Studio 15 2017") { private fun readResolve(): Any = VS15 }
  object VS16 : CMakeGeneratorType("Visual Studio 16 2019") { private fun readResolve(): Any = VS16 }
  object VS17 : CMakeGeneratorType("Visual Studio 17 2022") { private fun readResolve(): Any = VS17 }
  /**
   * Holds any Visual Studio name that matches the version pattern but is not listed, for example
   * "Visual Studio 18 2026".
   */
  class OTHER_VS(name: String) : CMakeGeneratorType(name)
  object GREEN_HILLS_MULTI : CMakeGeneratorType("Green Hills MULTI") { private fun readResolve(): Any = GREEN_HILLS_MULTI }
  object XCODE : CMakeGeneratorType("Xcode") { private fun readResolve(): Any = XCODE }
  object NONE : CMakeGeneratorType("") { private fun readResolve(): Any = NONE }

  /**
   * Holds text that matched neither a known name nor the Visual Studio pattern. It keeps the
   * untrimmed input.
   */
  class UNKNOWN(name: String) : CMakeGeneratorType(name)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    /**
     * Because the class is compared, UNKNOWN("Ninja") is not equal to NINJA, and OTHER_VS and
     * UNKNOWN with the same name differ.
     */
    if (javaClass != other?.javaClass) return false

    other as CMakeGeneratorType

    if (name != other.name) return false

    return true
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }

  /**
   * NONE, OTHER_VS and UNKNOWN are left out of allKnownGenerators, so parsing never yields NONE.
   */
  companion object {
    /**
     * This method is a source of truth and reference for the rest of this class
     * Consider adding your generator to this method
     * to make sure that it works well with the other methods
     */
    fun allKnownGenerators(): List<CMakeGeneratorType> = listOf(
      NINJA,
      NINJA_MULTI,
      UNIX_MAKEFILES,
      BORLAND_MAKEFILES, NMAKE_MAKEFILES, NMAKE_MAKEFILES_JOM, MSYS_MAKEFILES, MINGW_MAKEFILES, WATCOM_MAKEFILES,
      VS6, VS7, VS7NET, VS8, VS9, VS10, VS11, VS12, VS14, VS15, VS16, VS17,
      XCODE,
      GREEN_HILLS_MULTI
    )


    @JvmStatic
    fun fromGeneratorSpec(value: String?): CMakeGeneratorType {
      if (value == null) return UNKNOWN("")
      // An exact match wins first, so "Visual Studio 17 2022 " becomes VS17 after trimming.
      // "Visual Studio 17 2022 Win64" falls through to the pattern and becomes OTHER_VS.
      return value.trim().let { trimmed ->
        allKnownGenerators().firstOrNull { it.name == trimmed } ?:
        if (VS_VERSION_REGEX.matches(trimmed)) OTHER_VS(trimmed) else {
          UNKNOWN(value)
        }
      }
    }

    @JvmStatic
    fun shouldSpecifyExplicitly(generatorType: CMakeGeneratorType): Boolean {
      // Returns true for every other type, UNKNOWN and OTHER_VS included.
      return generatorType != UNIX_MAKEFILES
             && generatorType != MINGW_MAKEFILES
             && generatorType != NMAKE_MAKEFILES
    }

    @JvmStatic
    fun isUnixLikeMakefileGenerator(generatorType: CMakeGeneratorType): Boolean {
      return generatorType == UNIX_MAKEFILES || generatorType == MINGW_MAKEFILES || generatorType == MSYS_MAKEFILES
    }

    @JvmStatic
    fun isMakefileGenerator(generatorType: CMakeGeneratorType): Boolean {
      // Ninja, Visual Studio, Xcode, Green Hills and UNKNOWN are not counted as makefile
      // generators here.
      return generatorType == UNIX_MAKEFILES || generatorType == MINGW_MAKEFILES ||
             generatorType == NMAKE_MAKEFILES_JOM || generatorType == NMAKE_MAKEFILES ||
             generatorType == BORLAND_MAKEFILES ||
             generatorType == MSYS_MAKEFILES ||
             generatorType == WATCOM_MAKEFILES
    }

    @JvmStatic
    fun hasParallelBuildSupport(generatorType: CMakeGeneratorType): Boolean {
      // UNKNOWN is treated as unsupported, but OTHER_VS and NONE count as supported.
      return generatorType !is UNKNOWN &&
             generatorType != WATCOM_MAKEFILES &&
             generatorType != BORLAND_MAKEFILES &&
             generatorType != NMAKE_MAKEFILES
    }

    @JvmStatic
    fun isParallelBuildByDefault(generatorType: CMakeGeneratorType): Boolean {
      if (!hasParallelBuildSupport(generatorType)) return false
      // Worked cases: NINJA gives true (supported, not a makefile generator). UNIX_MAKEFILES gives
      // false (a makefile generator other than JOM). NMAKE_MAKEFILES_JOM gives true. UNKNOWN gives
      // false because of the first check.
      return generatorType == NMAKE_MAKEFILES_JOM || !isMakefileGenerator(generatorType)
    }

    @JvmStatic
    @Suppress("DuplicatedCode")
    fun isSingleConfigurationGenerator(generator: CMakeGeneratorType): Boolean {
      // UNKNOWN counts as single-configuration. NINJA_MULTI, every Visual Studio type, XCODE,
      // GREEN_HILLS_MULTI and NONE return false.
      return if (generator is UNKNOWN) true
      else (generator == UNIX_MAKEFILES
             || generator == NINJA
             || generator == MINGW_MAKEFILES
             || generator == NMAKE_MAKEFILES_JOM
             || generator == NMAKE_MAKEFILES
             || generator == BORLAND_MAKEFILES
             || generator == MSYS_MAKEFILES
             || generator == WATCOM_MAKEFILES)
    }

    @JvmStatic
    fun isNinja(generator: CMakeGeneratorType?): Boolean {
      // A null argument returns false, since it equals neither singleton.
      return generator == NINJA || generator == NINJA_MULTI
    }

    @JvmStatic
    fun isVS(generator: CMakeGeneratorType?): Boolean {
      // Also catches any OTHER_VS instance by type, so Visual Studio versions that are not listed
      // still count. A null argument gives false.
      return generator == VS6 ||
             generator == VS7 ||
             generator == VS7NET ||
             generator == VS8 ||
             generator == VS9 ||
             generator == VS10 ||
             generator == VS11 ||
             generator == VS12 ||
             generator == VS14 ||
             generator == VS15 ||
             generator == VS16 ||
             generator == VS17 ||
             generator is OTHER_VS
    }

    /**
     * Needs a space, digits, a space and digits after "Visual Studio", and allows any suffix.
     * "Visual Studio 2022" alone does not match.
     */
    private val VS_VERSION_REGEX by lazy { Regex("^Visual Studio \\d+ \\d+(?:.*)?$") }
  }
}
