/*
 * Checks that the reload status service flags reloading only for Meson resolve-project tasks. It
 * also checks that MesonNotificationExtension treats an IllegalStateException as an internal
 * error, but not a CancellationException or an OutOfMemoryError.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.project.resolver.MesonNotificationExtension
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CancellationException

class MesonReloadProjectStatusServiceTest {
  @Test
  fun onlyMesonReloadTasksMarkTheProjectReloading(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val service = MesonReloadProjectStatusService.getInstance(project)
    // The listener is a fresh instance, yet its events change the project's service, as the
    // assertions show.
    val listener = MesonReloadProjectStatusService.Listener()

    // A Meson execute task is not a reload.
    listener.onStart(ExternalSystemTaskId.create(ID, ExternalSystemTaskType.EXECUTE_TASK, project), null)
    assertFalse(service.isReloading)
    // A resolve task from a build system with another id is ignored as well.
    listener.onStart(ExternalSystemTaskId.create(ProjectSystemId("CMake"), ExternalSystemTaskType.RESOLVE_PROJECT, project), null)
    assertFalse(service.isReloading)

    val reload = ExternalSystemTaskId.create(ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)
    listener.onStart(reload, null)
    assertTrue(service.isReloading)
    // onEnd for the same task id clears the flag again.
    listener.onEnd(reload)
    assertFalse(service.isReloading)
  }

  @Test
  fun cancellationIsNoInternalError() {
    val extension = MesonNotificationExtension()
    assertTrue(extension.isInternalError(IllegalStateException()))
    assertFalse(extension.isInternalError(CancellationException()))
    assertFalse(extension.isInternalError(OutOfMemoryError()))
  }
}
