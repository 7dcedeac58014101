/*
 * Checks that CidrExcludeIgnoredProvider reports as ignored the exclude roots of the workspaces
 * the manager marks as initializing. A root listed by two such workspaces is reported once. The
 * roots of a workspace that was only constructed are left out. A file path it cannot resolve is
 * not ignored.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vcs.FilePath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path

class CidrExcludeIgnoredProviderTest {
  /**
   * The workspace reports no roots of its own and returns the given files from
   * collectExcludeRoots, so only the exclude list feeds the provider.
   */
  private class ExcludingWorkspace(project: Project, private val excluded: List<File>) : CidrWorkspace(project) {
    override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo = createRootsInfo(emptyList(), emptyList(), emptyList())
    override fun collectExcludeRoots(contentRoot: File?) = excluded
  }

  @Test
  fun theExcludeRootsOfTheInitializedWorkspacesAreIgnored(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val build = dir.resolve("build").toFile()
    val manager = CidrWorkspaceManager.getInstance(project)
    manager.markInitializing(ExcludingWorkspace(project, listOf(build, dir.resolve("out").toFile())))
    manager.markInitializing(ExcludingWorkspace(project, listOf(build)))
    // This workspace is never passed to markInitializing, so its "never-loaded" root must not show
    // up among the ignored files.
    ExcludingWorkspace(project, listOf(dir.resolve("never-loaded").toFile()))

    val provider = CidrExcludeIgnoredProvider()
    // a root two workspaces exclude is ignored once; a workspace not initialized adds nothing
    assertEquals(listOf(build.path, dir.resolve("out").toString()), provider.getIgnoredFiles(project).map { it.path!! }.sorted())
    // A FilePath proxy whose every method returns null, so isIgnoredFile has to cope with a path
    // that has no path, name or file behind it.
    val filePath = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FilePath::class.java)) { _, _, _ -> null } as FilePath
    assertFalse(provider.isIgnoredFile(project, filePath))
  }
}
