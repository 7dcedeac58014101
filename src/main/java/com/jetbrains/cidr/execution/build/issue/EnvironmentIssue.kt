/*
 * Turns an environment problem into a build issue that can be shown and fixed from the build
 * output. The description is the problem message in HTML followed by one link per fix. Each link
 * id is the hash code of the fix text, and each quick fix uses the same id, so clicking a link
 * selects the matching fix.
 */
package com.jetbrains.cidr.execution.build.issue

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.pom.Navigatable
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jetbrains.annotations.Nls
import java.util.concurrent.CompletableFuture

class EnvironmentIssue(
  private val problem: EnvironmentProblems.Problem,
) : BuildIssue {
  override val title: @Nls String = problem.message
  override fun getNavigatable(project: Project): Navigatable? = null
  override val description by lazy {
    // With no fixes, the description is just the plain message and no HTML builder is made.
    problem.fixes.ifEmpty {
      return@lazy problem.message
    }.fold(HtmlBuilder().append(problem.message), { html, fix ->
      html.append(" ").appendLink(fix.text.hashCode().toString(), fix.text)
    }).toString()
  }
  override val quickFixes: List<BuildIssueQuickFix> by lazy {
    problem.fixes.ifEmpty {
      return@lazy emptyList()
    }.map {
      EnvironmentProblemsQuickFix(it)
    }
  }


  private class EnvironmentProblemsQuickFix(private val myFix: EnvironmentProblems.Fix) : BuildIssueQuickFix {
    /**
     * Must equal the link id built in the description. Two fixes with the same text would share
     * one id.
     */
    override val id: String = myFix.text.hashCode().toString()

    override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*> {
      val future = CompletableFuture<Unit?>()

      val app = ApplicationManager.getApplication()
      // The fix action runs on the UI thread: directly if already there, otherwise posted with
      // invokeLater. In both cases the future completes only after the action has returned.
      if (app.isDispatchThread) {
        myFix.action.run()
        future.complete(null)
      }
      else {
        ApplicationManager.getApplication().invokeLater({
          myFix.action.run()
          future.complete(null)
        }, ModalityState.defaultModalityState())
      }

      return future
    }
  }
}
