package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.util.registry.Registry

/**
 * Whether CMake projects are left to the platform's external-project tracker, which then offers
 * the reload of changed CMake files itself (so the CMake reload notification is not shown).
 */
object CMakeProjectsAware {
  @JvmStatic
  fun isEnabled(): Boolean = Registry.`is`("cmake.projects.aware", false)
}
