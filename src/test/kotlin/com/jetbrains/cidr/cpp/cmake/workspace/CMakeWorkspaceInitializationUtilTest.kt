/*
 * Registers two blocks through runAfterCMakeInitialized and runAfterCMakeWorkspaceIsReady, then
 * moves the workspace through the manager's states by hand and checks which blocks have run after
 * each step. Both blocks are tied to one disposable, which is disposed at the end.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeWorkspaceInitializationUtilTest {
  @Test
  fun blocksRunOnceTheWorkspaceReachesTheirState(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)
    val manager = CidrWorkspaceManager.getInstance(project)
    val disposable = Disposer.newDisposable()
    val ran = mutableListOf<String>()
    project.runAfterCMakeInitialized(disposable) { ran += "initialized" }
    project.runAfterCMakeWorkspaceIsReady(disposable) { ran += "ready" }
    // Neither block runs while the workspace has reached neither state.
    assertEquals(emptyList<String>(), ran)

    // markInitializing counts as initialized but not ready, so only the first block runs at this
    // point.
    manager.markInitializing(workspace)
    assertTrue(project.isCMakeWorkspaceInitialized)
    assertFalse(project.isCMakeWorkspaceReady)
    assertEquals(listOf("initialized"), ran)
    manager.markLoaded(workspace)
    assertEquals(listOf("initialized", "ready"), ran)
    // each block ran once; a workspace already ready runs a new block at once
    manager.markNotLoaded(workspace)
    project.runAfterCMakeWorkspaceIsReady(disposable) { ran += "at once" }
    assertEquals(listOf("initialized", "ready", "at once"), ran)
    Disposer.dispose(disposable)
  }
}
