/*
 * Supplies the plain flavor's shared instance and reports itself applicable to every project
 * without checking anything.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project

class CMakePlainProjectFlavorProvider: CMakeFlavorProvider {
  override suspend fun isApplicable(project: Project): Boolean {
    return true
  }

  override val flavor: CMakeFlavor
    get() = CMakePlainProjectFlavor.INSTANCE
}
