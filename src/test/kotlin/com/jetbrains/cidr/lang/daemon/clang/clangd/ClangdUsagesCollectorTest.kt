/*
 * Checks that the clangd usage collector reports one usage key per enabled clangd feature, reading
 * the project's ClangdSettings each time it is asked.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangdUsagesCollectorTest {
  @Test
  fun reportsTheClangdFeaturesInUse(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    val collector = ClangdUsagesCollector()

    // Both flags are set explicitly, so the first result does not depend on the settings'
    // defaults.
    settings.isClangdShowErrors = true
    settings.isClangTidyViaClangd = false
    assertEquals(setOf("errors"), collector.getUsages(project).map { it.key }.toSet())

    // Turning tidy on adds its key next to errors on the next call, so a later call reflects a
    // changed setting.
    settings.isClangTidyViaClangd = true
    assertEquals(setOf("errors", "tidy"), collector.getUsages(project).map { it.key }.toSet())
    assertEquals("oc.clangd.enabled", collector.groupId)
  }
}
