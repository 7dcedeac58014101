/*
 * Checks that RadResolveConfigurationProvider returns exactly the given file as its roots. The
 * file is a source in an opened project with no workspace configuration set up.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RadResolveConfigurationProviderTest {
  @Test
  fun `a source is its own root`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("main.cpp"), "\n"))!!
    val provider = RadResolveConfigurationProvider()

    assertEquals(setOf(source), provider.findRoots(project, source).toSet())
  }
}
