/*
 * Checks that the usage collector reports one profile event per group of profiles that are alike
 * in the reported settings, carrying that group's share of all profiles as a whole percentage.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeSettingsUsageCollectorTest {
  @Test
  fun `profiles alike in every reported setting are counted as one share`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeSettings.getInstance(project).profiles = listOf(
      CMakeSettings.Profile("a"), CMakeSettings.Profile("b"), CMakeSettings.Profile("c", buildType = "Release"))

    // Keeps only the profile events and maps each reported build type to its share.
    val shares = CMakeSettingsUsageCollector().getMetrics(project).filter { it.eventId == "profile" }
      .associate { it.data.build()["buildType"] to it.data.build()["similarProfilesPercent"] }

    // Profiles a and b both take the default Debug, so 2 of 3 gives 66 after rounding down.
    // Profile c alone is 1 of 3, giving 33.
    assertEquals(mapOf("Debug" to 66, "Release" to 33), shares)
  }
}
