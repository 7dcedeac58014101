// Stand-in for the host's rdclient IdeBackend: the project's connection to the backend and its solution model.
package com.jetbrains.rdclient.services

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.projectView.solution

class IdeBackend private constructor(private val project: Project) {
  val solution: Solution
    get() = project.solution

  companion object {
    fun getInstance(project: Project): IdeBackend = IdeBackend(project)
  }
}
