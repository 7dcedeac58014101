// Stand-in for the host platform's BuildIssueQuickFix: a fix offered for a build issue, found by its id.
package com.intellij.build.issue

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

interface BuildIssueQuickFix {
  val id: String
  fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*>
}
