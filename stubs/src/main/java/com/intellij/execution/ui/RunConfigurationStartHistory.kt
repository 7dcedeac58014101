// Stand-in for the host platform's RunConfigurationStartHistory: the run configurations started last in a project.
package com.intellij.execution.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class RunConfigurationStartHistory {
  /** The ids of the configurations started, the latest first. */
  class State(val history: MutableList<String> = mutableListOf())

  private var state = State()

  fun getState(): State = state

  fun loadState(state: State) {
    this.state = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunConfigurationStartHistory = project.getService(RunConfigurationStartHistory::class.java)
  }
}
