/*
 * Publishes workspace events directly on the project's message bus and reads the reload status
 * service after each one, without running CMake.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The reload status follows the CMake workspace events that the registered listener receives. */
class CMakeReloadStatusServiceTest {
  @Test
  fun reloadingFlagFollowsWorkspaceEvents(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // A sync publisher delivers each call to the subscribers before returning, so the status can
    // be asserted right after each event.
    val events = project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC)
    val status = CMakeReloadStatusService.getInstance(project)
    assertFalse(status.isReloading)
    events.reloadingStarted()
    assertTrue(status.isReloading)
    // The argument true marks the reload as canceled.
    events.reloadingFinished(true)
    assertFalse(status.isReloading, "a canceled reload is over too")
  }
}
