/*
 * Starts a compile-database scan after a CMake build finishes, when scanning after builds is
 * enabled in the registry.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult

internal class CompDBResolverCMakeBuildListener(val project: Project) : CidrBuildListener {
  override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
    // The registry is read on every finished build, so toggling it takes effect at once.
    if (!CompDBResolverConfiguration.scanAfterBuild) return

    // Only CMake build configurations trigger a scan. The scan runs whatever the build result was,
    // and any other configuration is ignored.
    when (buildEvent.buildConfiguration) {
      is CMakeConfiguration, is CMakeExplicitTargetConfiguration -> {
        CompDBResolverService.getInstance(project).scanAndAddResolves(CompDBScanSource.BUILD)
      }
    }
  }
}
