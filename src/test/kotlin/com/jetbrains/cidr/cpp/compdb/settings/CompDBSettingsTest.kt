/*
 * Covers the compilation-database settings on a plain project. The tests link a project and check
 * how auto-import maps database paths to that linked project. They also check how toolchain
 * changes are published on settings.changesTopic and how the toolchains listener follows renames.
 * A toolchain-change event appears to come from setLinkedProjectsSettings when the local toolchain
 * name differs from the last one seen. The listener's pause is set through static calls, so pause
 * and unpause must come in pairs.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.compdb.project.CompDBAutoImportAware
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CompDBSettingsTest {
  @Test
  fun linkedProjectsAndToolchainChanges(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = CompDBSettings.getInstance(project)
    val linked = CompDBProjectSettings.default().apply { externalProjectPath = dir.toString() }
    settings.linkProject(linked)
    assertEquals(setOf(linked), settings.state!!.linkedExternalProjectsSettings)

    val autoImport = CompDBAutoImportAware()
    // Only a file named compile_commands.json under the linked path, here in a build subdirectory,
    // maps to the project; other names and outside paths give null.
    assertEquals(dir.toString(), autoImport.getAffectedExternalProjectPath("$dir/build/compile_commands.json", project))
    assertNull(autoImport.getAffectedExternalProjectPath("$dir/build/other.json", project))
    assertNull(autoImport.getAffectedExternalProjectPath("/elsewhere/compile_commands.json", project))
    File(dir.toFile(), "compile_commands.json").writeText("[]")
    // Once the file exists, the affected files are the database file at the project root.
    assertEquals(listOf(File(dir.toFile(), "compile_commands.json")), autoImport.getAffectedExternalProjectFiles(dir.toString(), project))

    val changes = mutableListOf<Pair<String?, String?>>()
    // The connection is tied to the project, so it goes away when the project is disposed.
    project.messageBus.connect(project).subscribe(settings.changesTopic, object : CompDbSettingsAdapter() {
      override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
        changes += oldToolchainName to newToolchainName
      }
    })
    val local = CompDBLocalSettings.getInstance(project)
    // Each call passes a fresh clone, so the settings get a new object even when nothing else
    // changed.
    local.toolchainName = "clang"
    settings.setLinkedProjectsSettings(listOf(linked.clone()))
    local.toolchainName = "clang"
    settings.setLinkedProjectsSettings(listOf(linked.clone()))
    // Only the first call reports a change, from no toolchain to "clang"; setting the same name
    // again reports nothing.
    assertEquals(listOf<Pair<String?, String?>>(null to "clang"), changes)
  }

  @Test
  fun renamedToolchainFollowsUnlessPaused(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val local = CompDBLocalSettings.getInstance(project)
    local.toolchainName = "gcc"
    val listener = CompDBToolchainsListener(project)
    // Renaming some other toolchain leaves the selected "gcc" alone.
    listener.toolchainsRenamed(mapOf("clang" to "clang-18"))
    assertEquals("gcc", local.toolchainName)
    // While paused, even a rename of the selected toolchain is ignored.
    CompDBToolchainsListener.pauseListener()
    listener.toolchainsRenamed(mapOf("gcc" to "gcc-13"))
    assertEquals("gcc", local.toolchainName)
    CompDBToolchainsListener.unpauseListener()
    listener.toolchainsRenamed(mapOf("gcc" to "gcc-13"))
    assertEquals("gcc-13", local.toolchainName)
  }
}
