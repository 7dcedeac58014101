package com.jetbrains.cidr.cpp.runfile

import com.intellij.build.issue.BuildIssue
import com.intellij.build.issue.BuildIssueQuickFix
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

/**
 * The build issue of a single-file configuration whose toolchain is remote: such files are built
 * only with local toolchains.
 */
class RemoteToolchainIssue(private val buildConfiguration: CppFileBuildConfiguration) : BuildIssue {
  override val title = CLionRunFileBundle.message("run.configuration.remote.toolchain.not.supported")

  override val description = "$title (${buildConfiguration.toolchainName})"

  override val quickFixes: List<BuildIssueQuickFix> = emptyList()

  override fun getNavigatable(project: Project): Navigatable? = null
}
