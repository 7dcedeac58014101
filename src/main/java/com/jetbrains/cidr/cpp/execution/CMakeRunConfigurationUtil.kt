package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget

object CMakeRunConfigurationUtil {
  /**
   * What a CMake configuration builds and runs on the execution target; null for a configuration
   * that builds no CMake target.
   */
  @JvmStatic
  fun getBuildAndRunConfigurations(configuration: CLionRunConfiguration<*, *>,
                                   target: ExecutionTarget): CMakeAppRunConfiguration.BuildAndRunConfigurations? =
    (configuration as? CMakeAppRunConfiguration)?.getBuildAndRunConfigurations(target)
}
