/*
 * Expands the CMakeCurrentProgramArguments macro to the program parameters of the run
 * configuration selected in the project.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration

class CMakeProgramArgumentsMacro : CMakeTargetMacro(
  "CMakeCurrentProgramArguments",
  CLionCMakeBundle.message("cmake.macro.program.arguments.description")
) {

  override fun expand(configuration: CMakeConfiguration, project: Project): String {
    // The configuration argument is not used. The result is an empty string when no run
    // configuration is selected or its parameters are null.
    return CMakeAppRunConfiguration.getSelectedRunConfiguration(project)?.programParameters ?: ""
  }
}
