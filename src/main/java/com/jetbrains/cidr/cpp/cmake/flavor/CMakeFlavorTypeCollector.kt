package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/**
 * Records which CMake flavor a project got: detected on first load, or changed later.
 */
internal object CMakeFlavorTypeCollector {
  private val LOG = logger<CMakeFlavorTypeCollector>()

  fun logFlavorDetected(project: Project, flavor: CMakeFlavor) {
    LOG.info("CMake flavor detected for ${project.name}: ${flavor.uniqueId}")
  }

  fun logFlavorChanged(project: Project, flavor: CMakeFlavor) {
    LOG.info("CMake flavor changed for ${project.name}: ${flavor.uniqueId}")
  }
}
