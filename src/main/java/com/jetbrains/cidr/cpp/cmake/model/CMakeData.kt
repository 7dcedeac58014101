package com.jetbrains.cidr.cpp.cmake.model

/**
 * Values of a CMake run grouped by name (e.g. the messages of each group), in the order the groups
 * were first added. The map is copied, so later additions to the source do not show here.
 */
class CMakeData<T>(groups: Map<String, T>) {
  val groups: Map<String, T> = LinkedHashMap(groups)
}
