/*
 * Checks the open strategy CLionSolutionOpener returns for a project: an RdOpenSolution wrapping
 * an RdCLionSolution, with forceRestore off. The solution is named after the project folder and
 * located at the folder's canonical absolute path.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.rd.ide.model.RdCLionSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CLionSolutionOpenerTest {
  @Test
  fun `the solution opened is named after the project folder and located at its path`(@TempDir dir: Path) {
    val folder = Files.createDirectories(dir.resolve("demo"))
    val project = ProjectImpl(folder, PluginDescriptorLoader.loaded())
    // Both the expected name and the expected location come from this stored path; for example, a
    // folder ending in demo gives the name demo.
    project.putUserData(ProjectImpl.PROJECT_PATH, folder)

    val strategy = CLionSolutionOpener().getOpenStrategy(project) as RdOpenSolution
    val solution = strategy.solution as RdCLionSolution
    assertEquals("demo", solution.name)
    assertEquals(FileUtil.toCanonicalPath(folder.toAbsolutePath().toString()), solution.location)
    assertFalse(strategy.forceRestore)
  }
}
