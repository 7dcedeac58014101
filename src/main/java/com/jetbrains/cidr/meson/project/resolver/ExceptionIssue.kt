/*
 * Turns an exception raised while resolving a Meson project into a BuildIssue. The createFrom
 * method picks a specialised issue by exception type and falls back to ExceptionIssue. The title
 * of an ExceptionIssue is the exception message or, when that is null, the display name of the
 * current event's start event.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import java.util.concurrent.CancellationException

open class ExceptionIssue(private val ex: Exception, private val currentEvent: MesonEventData) : BuildIssue {

  override val description: String = ""
  override val quickFixes = emptyList<BuildIssueQuickFix>()

  override val title: String
    get() = ex.message ?: run {
      LOG.warn("Exception without an error message", ex)
      currentEvent.startEvent.displayName
    }

  override fun getNavigatable(project: Project): Navigatable? = null

  override fun toString(): String = "${this::class.simpleName}(ex=$ex)"

  companion object {
    /**
     * For a MesonEnvironmentProblemException only the first of its environment problems is
     * reported, so that list must hold at least one entry.
     */
    fun createFrom(ex: Exception, currentEvent: MesonEventData): BuildIssue = when (ex) {
      is CancellationException -> CancellationExceptionIssue(ex, currentEvent)
      is MesonNotFoundException -> MesonNotFoundIssue(ex, currentEvent)
      is MesonEnvironmentProblemException -> EnvironmentIssue(ex.environmentProblems.problems[0])
      else -> ExceptionIssue(ex, currentEvent)
    }
  }
}
