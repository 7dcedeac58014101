/*
 * Cleans the build output of CMake configurations by handing them to CMakeBuild.clean, as the
 * runner's doExecute step.
 */
package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.build.CMakeBuild
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuildResult

@Suppress("UnstableApiUsage")
object CMakeCleanTaskRunner: CMakeConfigurationTaskRunner() {

  override suspend fun doExecute(
    project: Project,
    configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations
  ): ExecutionResult<CidrBuildResult> = blockingContext {
    CMakeBuild.clean(project, configurations)
  }
}
