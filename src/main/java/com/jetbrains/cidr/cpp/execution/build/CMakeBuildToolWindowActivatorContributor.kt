/*
 * Lets the build tool window activator open only for build events from a CMake configuration or an
 * explicit CMake target configuration.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent

class CMakeBuildToolWindowActivatorContributor : CLionBuildToolWindowActivator.Contributor {
  /**
   * A null configuration or any other type falls to the else branch and yields false.
   */
  override fun shouldActivate(event: CidrBuildEvent) = when (event.buildConfiguration) {
    is CMakeConfiguration, is CMakeExplicitTargetConfiguration -> true
    else -> false
  }
}
