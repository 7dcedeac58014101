/*
 * Program runner that starts a run profile only under the executor with id "Profiler", and only
 * when some registered checker accepts that profile.
 */
package com.intellij.profiler.clion

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.executeState

class ProfilerRunner : ProgramRunner<RunnerSettings> {
  override fun getRunnerId(): String = RUNNER_ID

  /**
   * Both conditions must hold. The id comparison is exact, so any other executor id is refused
   * before any checker is asked.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean = "Profiler" == executorId
                                                                          && ProfilerRunChecker.canRun(profile)

  override fun execute(environment: ExecutionEnvironment) {
    val project = environment.project
    // Execution of the prepared state is handed to ExecutionManager, with this runner passed along
    // as the one running it.
    ExecutionManager.getInstance(project).startRunProfile(environment) { state -> executeState(state, environment, this) }
  }

  companion object {
    const val RUNNER_ID = "ProfilerRunner"
  }
}
