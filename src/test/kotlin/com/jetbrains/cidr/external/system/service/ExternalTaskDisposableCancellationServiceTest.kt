/*
 * Checks the life cycle of a task in the cancellation service: start, cancel, check and finish. A
 * task whose id names no open project is not tracked, so each call on it gives null or false. For
 * a task of an open project, cancellation holds from cancel until finish. The project is closed in
 * a finally block, so it is closed even if a check fails.
 */
package com.jetbrains.cidr.external.system.service

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ExternalTaskDisposableCancellationServiceTest {
  @Test
  fun `a task of no open project is not tracked`() {
    val service = ExternalTaskDisposableCancellationService()
    // The project id string matches no opened project.
    val task = ExternalSystemTaskId.create(ProjectSystemId("TEST"), ExternalSystemTaskType.values().first(), "no-such-project")
    assertNull(service.start(task))
    assertFalse(service.cancel(task))
    assertFalse(service.isCancelled(task))
    assertNull(service.findDisposable(task))
  }

  @Test
  fun `a cancelled task reads cancelled until it finishes`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(dir)
    try {
      val service = ExternalTaskDisposableCancellationService()
      val task = ExternalSystemTaskId.create(ProjectSystemId("TEST"), ExternalSystemTaskType.values().first(), project)
      // start gives a non-null result for this task, and the task is not cancelled before cancel
      // is called.
      assertNotNull(service.start(task))
      assertFalse(service.isCancelled(task))
      assertTrue(service.cancel(task))
      assertTrue(service.isCancelled(task))
      // Once the task is cancelled, checkCancelled throws ProcessCanceledException.
      assertThrows<ProcessCanceledException> { service.checkCancelled(task) }
      // After finish the task no longer reads as cancelled.
      service.finish(task)
      assertFalse(service.isCancelled(task))
    }
    finally {
      projects.closeProject(project)
    }
  }
}
