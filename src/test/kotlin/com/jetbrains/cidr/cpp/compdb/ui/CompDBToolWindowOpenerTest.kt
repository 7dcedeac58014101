/*
 * Checks when CompDBToolWindowOpener shows the Build tool window, which is registered here so its
 * visibility can be read. A failed resolve event shows the window only after onStart was called
 * for that task, and only once; a later failure does not reopen a hidden window.
 * CheckInitialStateListener is also checked: it records only the paths of resolve tasks of this
 * plugin's system id.
 */
package com.jetbrains.cidr.cpp.compdb.ui

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.jetbrains.cidr.cpp.compdb.CheckInitialStateListener
import com.jetbrains.cidr.cpp.compdb.ID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CompDBToolWindowOpenerTest {
  @Test
  fun firstFailedResolveEventShowsBuildWindowOnce(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val build = ToolWindowImpl(ToolWindowId.BUILD).also { ToolWindowManager.getInstance(project).registerToolWindow(it) }
    val opener = CompDBToolWindowOpener()
    val resolve = ExternalSystemTaskId.create(ID, ExternalSystemTaskType.RESOLVE_PROJECT, project)
    val failed = ExternalSystemTaskExecutionEvent(resolve, ExternalSystemFinishEventImpl(
      "parse", null, TaskOperationDescriptorImpl("parse", 0, "parse"), FailureResultImpl(0, 0, emptyList())))

    // No onStart has been seen for this task yet, so the failure is ignored.
    opener.onStatusChange(failed)
    assertFalse(build.isVisible)
    opener.onStart(resolve, dir.toString())
    opener.onStatusChange(failed)
    assertTrue(build.isVisible)
    // Hidden by hand; the next failure must leave it hidden.
    build.hide(null)
    opener.onStatusChange(failed)
    assertFalse(build.isVisible)

    val other = ExternalSystemTaskId.create(ProjectSystemId("Other"), ExternalSystemTaskType.RESOLVE_PROJECT, project)
    val execute = ExternalSystemTaskId.create(ID, ExternalSystemTaskType.EXECUTE_TASK, project)
    val initial = CheckInitialStateListener()
    initial.onStart(resolve, "/a")
    initial.onStart(other, "/b")
    initial.onStart(execute, "/c")
    // A different system id and an execute task are both skipped, so only "/a" is recorded.
    assertEquals(setOf("/a"), initial.alreadyRefreshed)
  }
}
