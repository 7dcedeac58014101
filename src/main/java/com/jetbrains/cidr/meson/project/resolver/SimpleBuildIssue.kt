package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

/**
 * A build issue that is only a message: no details, no fixes, nothing to navigate to.
 */
class SimpleBuildIssue(override val title: String) : BuildIssue {
  override val description: String = title
  override val quickFixes: List<BuildIssueQuickFix> = emptyList()

  override fun getNavigatable(project: Project): Navigatable? = null

  override fun toString(): String = "SimpleBuildIssue($title)"
}
