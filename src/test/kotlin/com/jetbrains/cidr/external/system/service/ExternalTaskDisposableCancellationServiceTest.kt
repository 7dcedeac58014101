package com.jetbrains.cidr.external.system.service

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ExternalTaskDisposableCancellationServiceTest {
  @Test
  fun `a task of no open project is not tracked`() {
    val service = ExternalTaskDisposableCancellationService()
    val task = ExternalSystemTaskId.create(ProjectSystemId("TEST"), ExternalSystemTaskType.values().first(), "no-such-project")
    assertNull(service.start(task))
    assertFalse(service.cancel(task))
    assertFalse(service.isCancelled(task))
    assertNull(service.findDisposable(task))
  }
}
