/*
 * Checks how a Meson target from the external project data becomes a build target of a profile. It
 * covers the name, the executable flag, the build directory, the sources as Files and the
 * resolve-configuration id. It also checks the all target made for the same profile.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildTargetConfiguration
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class MesonModelManagerTest {
  @Test
  fun targetsBecomeBuildTargetsOfTheProfile(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // buildDir "out" is relative, and the assertions expect it resolved against the project
    // directory, giving dir/out.
    val profile = MesonProjectSettings.MesonProfile(name = "Release", toolchainName = "gcc", buildDir = "out")
    val library = MesonExternalProjectData.Target("shapes", MesonExternalProjectData.Target.Type.Library, null,
                                                  listOf("/src/a.c"), "shapes@sha")

    val buildTarget = library.asBuildTarget(profile, project)

    assertEquals("shapes", buildTarget.name)
    assertFalse(buildTarget.isExecutable)
    // A library target yields exactly one build configuration, of the target kind.
    val configuration = buildTarget.buildConfigurations.single() as MesonBuildTargetConfiguration
    assertEquals(MesonBuildConfiguration.Type.Library, configuration.type)
    assertEquals(dir.resolve("out"), configuration.buildDir)
    assertEquals(listOf(File("/src/a.c")), configuration.sources)
    assertEquals("shapes@sha", configuration.resolveConfigurationId)

    // The same target copied as an executable with an output file reports isExecutable.
    val executable = library.copy(type = MesonExternalProjectData.Target.Type.Executable, outputFile = "/out/shapes")
    assertTrue(executable.asBuildTarget(profile, project).isExecutable)

    // The all target is not executable, and its single configuration carries the profile's name.
    val all = allTarget(profile, project)
    assertFalse(all.isExecutable)
    assertEquals("Release", (all.buildConfigurations.single() as MesonBuildAllConfiguration).profileName)
  }
}
