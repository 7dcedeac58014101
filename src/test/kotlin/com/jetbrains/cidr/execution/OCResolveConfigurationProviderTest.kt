/*
 * Checks which root files OCResolveConfigurationProvider reports for a source file and for a
 * header. The project is opened on a temporary directory holding one file of each kind. The
 * provider is picked by type from the CidrResolveConfigurationProvider extension point.
 */
package com.jetbrains.cidr.execution

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCResolveConfigurationProviderTest {
  @Test
  fun `a source is its own root and a header no file is known to include has none`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single fails unless exactly one registered provider is an OCResolveConfigurationProvider.
    val provider = CidrResolveConfigurationProvider.EP_NAME.extensionList.single { it is OCResolveConfigurationProvider }
    val (source, header) = listOf("main.cpp", "main.h")
      .map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "\n"))!! }

    // main.cpp is its own only root.
    assertEquals(setOf(source), provider.findRoots(project, source).toSet())
    // Nothing includes main.h, so it has no roots at all.
    assertEquals(emptySet<Any>(), provider.findRoots(project, header).toSet())
  }
}
