/*
 * Checks how the toolchains listener handles a rename. A profile whose name is built from its
 * build type and toolchain gets a new name, a given name is kept, and a preset profile keeps even
 * its old toolchain. The listener is created directly and called with a map from old to new name.
 * The second test sets the service's pause flag first and expects the profile list to stay equal
 * to the one stored.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.CMakeSettings.Profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeToolchainsListenerServiceTest {
  @Test
  fun `renaming a toolchain renames generated profile names and keeps given ones`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = CMakeSettings.getInstance(project)
    // Debug-Remote is build type plus toolchain, so it counts as generated. Mine is a given name.
    // Preset comes from a preset. Release-Other uses a toolchain that is not renamed.
    settings.profiles = listOf(
      Profile("Debug-Remote", toolchainName = "Remote", buildType = "Debug"),
      Profile("Mine", toolchainName = "Remote", buildType = "Release"),
      Profile("Preset", toolchainName = "Remote", fromPreset = true),
      Profile("Release-Other", toolchainName = "Other", buildType = "Release"))

    // The map goes from the old toolchain name to the new one.
    CMakeToolchainsListenerService.ToolchainsListener(project).toolchainsRenamed(mapOf("Remote" to "Docker"))

    assertEquals(listOf("Debug-Docker" to "Docker", "Mine" to "Docker", "Preset" to "Remote", "Release-Other" to "Other"),
                 settings.profiles.map { it.name to it.toolchainName })
    // displayName follows the new name as well.
    assertEquals("Debug-Docker", settings.profiles[0].displayName)
  }

  @Test
  fun `a paused listener changes nothing`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val profiles = listOf(Profile("Debug-Remote", toolchainName = "Remote"))
    CMakeSettings.getInstance(project).profiles = profiles
    // The flag is set on the project service rather than on a listener, so the listener created
    // afterwards still sees it.
    CMakeToolchainsListenerService.getInstance(project).pauseToolchainsListener = true

    CMakeToolchainsListenerService.ToolchainsListener(project).toolchainsRenamed(mapOf("Remote" to "Docker"))

    assertEquals(profiles, CMakeSettings.getInstance(project).profiles)
  }
}
