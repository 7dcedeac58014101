/*
 * Checks how a CMake application run configuration picks, for a profile name, the target
 * configuration to build and the file to run. The test builds a model with one executable and one
 * static library, each with Debug and Release configurations. It installs this model in the
 * project's CMake workspace before creating the run configuration from its type's template.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration.TargetType
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CMakeAppRunConfigurationTest {
  /**
   * Makes a target whose configurations use cmake-build-<lowercased profile> as the build
   * directory and the target name as the product file there, for example cmake-build-release/app.
   * initTarget links each configuration back to the target.
   */
  private fun target(name: String, type: TargetType, dir: File): CMakeTarget {
    val configurations = listOf("Debug", "Release").map { profile ->
      val generationDir = File(dir, "cmake-build-" + profile.lowercase())
      CMakeConfiguration(profile, profile, generationDir, File(generationDir, name), generationDir, type)
    }
    return CMakeTarget("demo", name, configurations).also { target -> configurations.forEach { it.initTarget(target) } }
  }

  @Test
  fun buildsTheProfileConfigurationAndRunsOnlyExecutables(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeWorkspace.getInstance(project).modelTargets =
      listOf(target("app", TargetType.EXECUTABLE, dir.toFile()), target("util", TargetType.STATIC_LIBRARY, dir.toFile()))
    val configuration = CMakeAppRunConfigurationType().createTemplateConfiguration(project) as CMakeAppRunConfiguration

    assertNull(configuration.getBuildAndRunConfigurations("Debug"), "no target named yet")

    configuration.targetName = "app"
    val app = configuration.getBuildAndRunConfigurations("Release")!!
    assertEquals("Release", app.buildConfiguration.profileName)
    // For an executable, the run side is the very same configuration object as the build side.
    assertSame(app.buildConfiguration, app.runConfiguration)
    assertEquals(File(dir.toFile(), "cmake-build-release/app"), app.runFile)
    assertNull(configuration.getBuildAndRunConfigurations("RelWithDebInfo"), "the profile generated no configuration")

    configuration.targetName = "util"
    val library = configuration.getBuildAndRunConfigurations("Debug")!!
    assertEquals("Debug", library.buildConfiguration.name)
    // A library still gets a build configuration, but it has nothing to run, so both the run
    // configuration and the run file are null.
    assertNull(library.runConfiguration)
    assertNull(library.runFile)
  }
}
