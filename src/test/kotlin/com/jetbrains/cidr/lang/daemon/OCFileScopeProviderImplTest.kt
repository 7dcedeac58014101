/*
 * Checks how the file scope provider classifies files relative to a project that is built directly
 * on disk, without starting the application. One file lies under the project's base directory and
 * one lies beside that directory.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCFileScopeProviderImplTest {
  @Test
  fun filesInTheProjectAreProjectSourcesAndOthersAreNot(@TempDir dir: Path) {
    // The project's base is dir/demo, created first; other.cpp is written into dir, one level
    // above, so it lies outside the project.
    val project = ProjectImpl(dir.resolve("demo").also { Files.createDirectories(it) }, PluginDescriptorLoader.loaded())
    val fs = LocalFileSystem.getInstance()
    val outside = fs.findFileByPath(Files.writeString(dir.resolve("other.cpp"), "").toString())!!
    val inside = fs.findFileByPath(Files.writeString(dir.resolve("demo/main.cpp"), "").toString())!!
    val provider = OCFileScopeProviderImpl()

    assertEquals(ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE, provider.getProjectSourceLocationKind(project, inside))
    assertEquals(ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE, provider.getProjectSourceLocationKind(project, outside))
  }
}
