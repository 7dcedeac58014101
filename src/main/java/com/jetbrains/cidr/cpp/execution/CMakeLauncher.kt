package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.io.File

/**
 * Launcher of a CMake application configuration: runs the file its target builds for the active
 * execution target, in the environment of the CMake profile that generated that build.
 */
open class CMakeLauncher(
  environment: ExecutionEnvironment,
  override val configuration: CMakeAppRunConfiguration
) : CLionLauncher(environment, configuration) {
  @Throws(ExecutionException::class)
  override fun getRunFileAndEnvironment(): Pair<File, CPPEnvironment> {
    val targetName = configuration.targetName.orEmpty()
    val configurations = configuration.getBuildAndRunConfigurations(ExecutionTargetManager.getActiveTarget(project))
    val runFile = configurations?.getRunFile(project)
      ?: throw ExecutionException(CLionExecutionBundle.message("cmake.launcher.no.run.file", targetName))
    val environment = CMakeWorkspace.getInstance(project).getProfileInfoFor(configurations.buildConfiguration)?.environment
      ?: throw ExecutionException(CLionExecutionBundle.message("cmake.launcher.no.environment", targetName))
    return Pair(runFile, environment)
  }
}
