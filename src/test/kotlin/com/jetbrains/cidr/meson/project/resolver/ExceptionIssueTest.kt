/*
 * Checks that ExceptionIssue.createFrom turns each kind of reload failure into the build issue
 * shown for it. Every case shares one fake root event of a Meson resolve task. A plain exception
 * with no message falls back on that event's display name for its title.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import java.util.concurrent.CancellationException

class ExceptionIssueTest {
  private val event = MesonEventData.fakeRootEvent(ExternalSystemTaskId.create(ID, ExternalSystemTaskType.RESOLVE_PROJECT, "p"))

  @Test
  fun eachFailureBecomesItsIssue() {
    assertEquals("Meson reload was cancelled", ExceptionIssue.createFrom(CancellationException("x"), event).title)

    val notFound = ExceptionIssue.createFrom(MesonNotFoundException(), event)
    assertInstanceOf(MesonNotFoundIssue::class.java, notFound)
    assertEquals("Meson executable not found", notFound.title)
    assertEquals(listOf(MesonNotFoundIssue.BrowseQuickFix.FIX_ID), notFound.quickFixes.map { it.id })
    assertEquals("Meson executable was not found. <a href=\"meson.browse.quick.fix\">Install Meson</a>", notFound.description)

    val problems = EnvironmentProblems()
    problems.addProblem("No toolchain", EnvironmentProblems.Fix("Configure", Runnable {}))
    // A problem with no action attached. Only the first problem becomes the title and description,
    // so this one shows in neither.
    problems.addProblem("Second problem", null)
    val environment = ExceptionIssue.createFrom(MesonEnvironmentProblemException(problems), event)
    assertInstanceOf(EnvironmentIssue::class.java, environment)
    assertEquals("No toolchain", environment.title)
    // The first problem's action is linked by the hash code of its text, as the expected string
    // builds it.
    assertEquals("No toolchain <a href=\"${"Configure".hashCode()}\">Configure</a>", environment.description)

    // A generic exception's message becomes the title as it stands.
    assertEquals("boom", ExceptionIssue.createFrom(IllegalStateException("boom"), event).title)
    assertEquals(event.startEvent.displayName, ExceptionIssue.createFrom(IllegalStateException(), event).title)
  }
}
