/*
 * Checks that a daemon context created for a clangd path that does not exist still reports a
 * custom clangd and gives no server connection.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class ClangDaemonContextImplTest {
  @Test
  fun `without a clangd binary the context gives no server connection`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The path lies inside the temporary directory but is never created.
    val context = ClangDaemonContextImpl.create(project, File(dir.toFile(), "no-such-clangd"), true)

    assertTrue(context.isCustomClangdUsed)
    assertNull(context.connectionProvider.create())
  }
}
