/*
 * Checks FutureCallback, which hands a finished ProjectTaskResult to an optional notification and
 * settles a CompletableFuture<Boolean> from it. A result without errors gives true, one with
 * errors gives false, and an aborted one cancels the future. It also checks toDeprecatedResult,
 * which maps the newer Result to an error count of one or zero, with no warnings.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskNotification
import com.intellij.task.ProjectTaskResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class FutureCallbackTest {
  @Test
  fun `future completes with success only without errors and is cancelled on abort`() {
    var seen: ProjectTaskResult? = null
    val basic = object : ProjectTaskNotification {
      override fun finished(executionResult: ProjectTaskResult) {
        seen = executionResult
      }
    }
    val ok = CompletableFuture<Boolean>()
    // Not aborted, zero errors, two warnings: warnings alone still count as success.
    val clean = ProjectTaskResult(false, 0, 2)
    FutureCallback(basic, ok).finished(clean)
    assertTrue(ok.get())
    assertSame(clean, seen)

    val failed = CompletableFuture<Boolean>()
    // A null notification is accepted; three errors settle the future with false.
    FutureCallback(null, failed).finished(ProjectTaskResult(false, 3, 0))
    assertFalse(failed.get())

    val aborted = CompletableFuture<Boolean>()
    FutureCallback(null, aborted).finished(ProjectTaskResult(true, 0, 0))
    assertTrue(aborted.isCancelled)
  }

  @Test
  fun `new result converts to an error count of zero or one`() {
    fun result(aborted: Boolean, errors: Boolean) = object : ProjectTaskManager.Result {
      override fun isAborted() = aborted
      override fun hasErrors() = errors
    }
    val withErrors = FutureCallback.toDeprecatedResult(result(false, true))
    assertEquals(1, withErrors.errors)
    assertEquals(0, withErrors.warnings)
    val aborted = FutureCallback.toDeprecatedResult(result(true, false))
    assertTrue(aborted.isAborted)
    assertEquals(0, aborted.errors)
  }
}
