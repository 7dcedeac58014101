/*
 * Runs the file system scan on a project built directly from a temporary directory. It checks that
 * the known clang-tidy files are replaced by the .clang-tidy files found under that directory.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ScanFileSystemEvent
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ScanFileSystemEventTest {
  @Test
  fun `the scan replaces the known clang-tidy files with those under the project directory`(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("src/lib"))
    Files.writeString(dir.resolve(".clang-tidy"), "Checks: '-*'")
    Files.writeString(dir.resolve("src/lib/.clang-tidy"), "Checks: '*'")
    // This file is named without the leading dot, so the scan must skip it.
    Files.writeString(dir.resolve("src/clang-tidy"), "")
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val state = project.getService(ClangTidyFilesState::class.java)
    // An entry for a file that does not exist, added before the scan runs.
    state.addClangTidyFile(dir.resolve("gone/.clang-tidy").toFile())
    runBlocking { ScanFileSystemEvent(project).scan() }
    // The filter would still keep the gone entry, since it also lies under dir, so the equality
    // shows that the scan dropped it.
    assertEquals(setOf(dir.resolve(".clang-tidy").toFile(), dir.resolve("src/lib/.clang-tidy").toFile()),
                 state.clangTidyFiles.filter { it.toPath().startsWith(dir) }.toSet())
  }
}
