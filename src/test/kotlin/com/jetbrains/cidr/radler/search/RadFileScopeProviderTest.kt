/*
 * Checks how RadFileScopeProvider classifies files for a project rooted at demo. A file outside
 * that folder is out of project straight away. A file inside stays UNKNOWN until both the solution
 * and the C++ project model report loaded. After that, the backend's isDummyFile answer decides:
 * Yes means out of project and No means project source.
 */
package com.jetbrains.cidr.radler.search

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.daemon.ProjectSourceLocationKind
import com.jetbrains.rider.model.DummyFileState
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RadFileScopeProviderTest {
  @Test
  fun `outside content is out, inside waits for the loaded model, then the backend decides`(@TempDir dir: Path) {
    val project = ProjectImpl(dir.resolve("demo").also { Files.createDirectories(it) }, PluginDescriptorLoader.loaded())
    val fs = LocalFileSystem.getInstance()
    val outside = fs.findFileByPath(Files.writeString(dir.resolve("other.cpp"), "").toString())!!
    val inside = fs.findFileByPath(Files.writeString(dir.resolve("demo/main.cpp"), "").toString())!!
    val provider = RadFileScopeProvider()

    // other.cpp lies beside demo in the temp dir, not under it.
    assertEquals(ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE, provider.getProjectSourceLocationKind(project, outside))
    assertEquals(ProjectSourceLocationKind.UNKNOWN, provider.getProjectSourceLocationKind(project, inside))

    project.solution.isLoaded.set(true)
    val model = project.solution.cppProjectModel
    // A loaded solution alone is not enough; the C++ project model must also report loaded.
    assertEquals(ProjectSourceLocationKind.UNKNOWN, provider.getProjectSourceLocationKind(project, inside))

    model.loaded.set(true)
    val asked = mutableListOf<String>()
    model.isDummyFile.set { path -> asked.add(path); DummyFileState.Yes }
    assertEquals(ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE, provider.getProjectSourceLocationKind(project, inside))
    // The replacement stub does not record, so asked holds only the one request made under the Yes
    // answer.
    model.isDummyFile.set { DummyFileState.No }
    assertEquals(ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE, provider.getProjectSourceLocationKind(project, inside))
    assertEquals(listOf(inside.path), asked)
  }
}
