/*
 * Wraps a toolchain environment problem as a build issue. The problem's message becomes the title
 * and the description. An optional fix becomes both a link in the description and a single quick
 * fix. The link target and the quick fix id both come from the hash of the fix text, so they hold
 * the same value.
 */
package com.jetbrains.cidr.execution.build.issue

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.util.concurrent.CompletableFuture

class EnvironmentIssue(private val problem: EnvironmentProblems.Problem) : BuildIssue {
  override val title = problem.message

  override val description by lazy {
    if (problem.fix == null) {
      problem.message
    }
    else {
      // For fix text whose hash is 123, this appends <a href="123">text</a>, which matches the
      // quick fix id "123" built below.
      problem.message + " <a href=\"${problem.fix!!.text.hashCode()}\">${problem.fix!!.text}</a>"
    }
  }

  override val quickFixes: List<BuildIssueQuickFix> by lazy {
    if (problem.fix == null) listOf() else listOf(EnvironmentProblemsQuickFix(problem.fix!!))
  }

  private class EnvironmentProblemsQuickFix(private val myFix: EnvironmentProblems.Fix) : BuildIssueQuickFix {
    override val id = myFix.text.hashCode().toString()

    override fun runQuickFix(project: Project, dataProvider: DataProvider): CompletableFuture<*> {
      val future = CompletableFuture<Any>()
      val app = ApplicationManager.getApplication()
      // On the dispatch thread the action runs at once. Otherwise it is queued there with the
      // default modality. In both cases the future completes with null only after the action has
      // run.
      if (app.isDispatchThread) {
        myFix.action.run()
        future.complete(null)
      }
      else ApplicationManager.getApplication().invokeLater ({
        myFix.action.run()
        future.complete(null)
      }, ModalityState.defaultModalityState())
      return future
    }
  }

  override fun getNavigatable(project: Project): Navigatable? = null
}
