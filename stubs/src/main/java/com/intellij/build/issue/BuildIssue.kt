// Stand-in for the host platform's BuildIssue: a problem a build or sync reports, with its quick fixes.
package com.intellij.build.issue

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

interface BuildIssue {
  val title: String
  val description: String
  val quickFixes: List<BuildIssueQuickFix>
  fun getNavigatable(project: Project): Navigatable?
}
