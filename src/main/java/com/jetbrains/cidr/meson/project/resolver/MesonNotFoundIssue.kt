/*
 * Build issue shown when Meson cannot be found. It offers a single quick fix that opens Meson's
 * installation page in the browser. Its description passes the fix id into the message so that the
 * rendered text can point to that fix.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.bundle.MesonBundle
import java.util.concurrent.CompletableFuture

class MesonNotFoundIssue(ex: MesonNotFoundException, currentEvent: MesonEventData) : ExceptionIssue(ex, currentEvent) {

  class BrowseQuickFix : BuildIssueQuickFix {
    override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<Any> {
      BrowserUtil.open(INSTALLATION_URL)
      // Opening the browser is not awaited, so an already completed future is returned and the fix
      // counts as done at once.
      return CompletableFuture.completedFuture(null)
    }

    override val id: String = FIX_ID

    companion object {
      const val FIX_ID = "meson.browse.quick.fix"
      private const val INSTALLATION_URL = "https://mesonbuild.com/Getting-meson.html"
    }
  }

  override val quickFixes: List<BuildIssueQuickFix> = listOf(BrowseQuickFix())

  /**
   * FIX_ID must match the quick fix's id for the description to point to it.
   */
  override val description: String = MesonBundle.message("resolver.meson.not.found.description", BrowseQuickFix.FIX_ID)
}
