package com.jetbrains.cidr.cpp.cmake.model

/**
 * One CMake cache entry. The value is null when the cache holds none for the name.
 */
data class CMakeVariable(val name: String, val value: String?, val type: Type, val helpString: String? = null) {
  /**
   * The cache entry types CMake writes. An entry with no type, or with one CMake does not define,
   * counts as UNINITIALIZED.
   */
  enum class Type {
    BOOL, PATH, FILEPATH, STRING, INTERNAL, STATIC, UNINITIALIZED;

    companion object {
      @JvmStatic
      fun fromName(name: String?): Type = entries.firstOrNull { it.name == name } ?: UNINITIALIZED
    }
  }
}
