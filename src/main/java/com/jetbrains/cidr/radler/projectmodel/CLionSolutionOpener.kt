/*
 * Builds the request that opens the current project as a solution, using the project's stored path
 * as the solution file and that path's last segment as its name. No active configuration or
 * platform is ever supplied.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.io.toCanonicalPath
import com.jetbrains.rd.ide.model.RdCLionSolution
import com.jetbrains.rd.ide.model.RdConfigurationAndPlatform
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.projectView.SolutionOpenStrategyProvider

class CLionSolutionOpener : SolutionOpenStrategyProvider {

  override fun getOpenStrategy(project: Project): RdSolutionOpenStrategy {
    // The !! throws if the project carries no stored path.
    val projectPath = ProjectImpl.PROJECT_PATH.get(project)!!
    val solutionFile = projectPath.toAbsolutePath()
    val solutionName = solutionFile.fileName
    // For a path ending in /work/app, the name is app and the file is the full canonical path.
    val solutionDescription = RdCLionSolution(solutionName.toCanonicalPath(), solutionFile.toCanonicalPath())
    return RdOpenSolution(solutionDescription, false)
  }

  override fun getActiveConfigurationAndPlatform(solution: Solution): RdConfigurationAndPlatform? {
    return null
  }
}
