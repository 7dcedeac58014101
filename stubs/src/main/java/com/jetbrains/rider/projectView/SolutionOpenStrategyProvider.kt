// Stand-in for the host's rider SolutionOpenStrategyProvider: tells the backend how to open the project as a solution.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdConfigurationAndPlatform
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution

interface SolutionOpenStrategyProvider {
  fun getOpenStrategy(project: Project): RdSolutionOpenStrategy?

  fun getActiveConfigurationAndPlatform(solution: Solution): RdConfigurationAndPlatform?
}
