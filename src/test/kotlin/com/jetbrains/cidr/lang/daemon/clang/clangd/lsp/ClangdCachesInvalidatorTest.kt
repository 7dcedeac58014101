/*
 * Opens a project on a fresh temp directory and puts a built module file under the provider's
 * modules path for that project. It then runs the caches invalidator and checks that the whole
 * modules directory is gone, not only the file inside it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClangdCachesInvalidatorTest {
  @Test
  fun invalidatingCachesDeletesTheClangdModulesOfOpenProjects(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val modules = Path.of(ClangdLanguageServiceProvider.getModulesPath(project))
    Files.createDirectories(modules.resolve("std"))
    Files.writeString(modules.resolve("std/std.pcm"), "built module")

    ClangdCachesInvalidator().invalidateCaches()

    assertFalse(Files.exists(modules))
  }
}
