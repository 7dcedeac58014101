package com.jetbrains.cidr.cpp.execution

import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfiguration

/**
 * A CMake configuration built with an explicitly named target (such as "all") in place of the
 * configuration's own target.
 */
data class CMakeExplicitTargetConfiguration(
  val cmakeConfiguration: CMakeConfiguration,
  val explicitBuildTargetName: String
) : CidrBuildConfiguration {
  override val name: String
    get() = cmakeConfiguration.name
}
