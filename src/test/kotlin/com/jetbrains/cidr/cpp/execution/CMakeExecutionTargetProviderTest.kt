/*
 * Checks which profile-named execution targets the CMake provider offers for a run configuration.
 * Debug and Release are enabled and Off is disabled. The only target, app, has configurations for
 * Debug and Off alone. So a run of app may use only Debug, a compound run may use each enabled
 * profile, and a run naming an unknown target gets none.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTargetProvider
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CMakeExecutionTargetProviderTest {
  @Test
  fun `a CMake run lists the enabled profiles that build its target, a compound run every enabled profile`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeSettings.getInstance(project).profiles =
      listOf(CMakeSettings.Profile("Debug"), CMakeSettings.Profile("Release"), CMakeSettings.Profile("Off", enabled = false))
    val configurations = listOf("Debug", "Off").map {
      val buildDir = File(dir.toFile(), "cmake-build-" + it.lowercase())
      CMakeConfiguration(it, it, buildDir, File(buildDir, "app"), buildDir, CMakeConfiguration.TargetType.EXECUTABLE)
    }
    CMakeWorkspace.getInstance(project).modelTargets =
      listOf(CMakeTarget("demo", "app", configurations).also { t -> configurations.forEach { it.initTarget(t) } })
    // single() fails unless exactly one registered provider is a CMakeExecutionTargetProvider.
    val provider = ExecutionTargetProvider.EXTENSION_NAME.extensionList.single { it is CMakeExecutionTargetProvider }

    fun names(configuration: com.intellij.execution.configurations.RunConfiguration) =
      provider.getTargets(project, configuration).map { it.displayName }
    assertEquals(listOf("Debug"), names(CMakeAppRunConfiguration(project, null, "app").apply { targetName = "app" }))
    // Release appears although app has no Release configuration, and Off does not appear although
    // app has one.
    assertEquals(listOf("Debug", "Release"), names(object : CidrCompoundRunConfiguration(project, "all") {}))
    assertEquals(emptyList<String>(), names(CMakeAppRunConfiguration(project, null, "none").apply { targetName = "none" }))
  }
}
