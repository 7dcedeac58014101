/*
 * Checks how CLionExternalProjectTaskRunner runs the steps of an external build configuration. A
 * non-incremental task is a rebuild, which runs the clean step and then the build step. An
 * incremental task runs only the build step. Each step is carried out by RecordingProvider's
 * runner, which writes into a shared list that the test checks and clears between runs.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.task.ProjectTaskContext
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.RecordingProvider
import com.jetbrains.cidr.cpp.execution.external.build.RecordingStep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections

class CLionExternalProjectTaskRunnerTest {
  @Test
  fun rebuildCleansThenBuildsAndADisabledStepStopsTheRun(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The list is synchronized because the runner's steps may add to it from a different thread
    // than the test's.
    val runs = Collections.synchronizedList(mutableListOf<String>())
    val runner = CLionExternalProjectTaskRunner()
    val debug = CLionExternalBuildConfiguration("Debug", RecordingStep("make all"), RecordingStep("make clean"), "GCC")
    // The clean step is disabled and there is no toolchain, so this configuration tests the
    // disabled case and the missing toolchain case.
    val noClean = CLionExternalBuildConfiguration("Release", RecordingStep("make all"), RecordingStep("make clean", isEnabled = false), null)
    fun run(configuration: CLionExternalBuildConfiguration, incremental: Boolean) =
      runner.run(project, ProjectTaskContext(), ProjectModelBuildTaskImpl(configuration, incremental)).blockingGet(10_000)

    RecordingProvider.registered(runs) {
      assertEquals(TaskRunnerResults.SUCCESS, run(debug, false))
      // The clean step is recorded before the build step, and both carry the configuration's
      // toolchain "GCC" through the task context.
      assertEquals(listOf("CLEAN make clean GCC", "BUILD make all GCC"), runs)
      runs.clear()
      assertEquals(TaskRunnerResults.SUCCESS, run(noClean, true))
      // An incremental build skips the clean step, so its disabled flag does not matter. The
      // missing toolchain shows up as "null".
      assertEquals(listOf("BUILD make all null"), runs)
      runs.clear()
      // The disabled clean of a rebuild is aborted, and the build after it does not run.
      assertEquals(TaskRunnerResults.FAILURE, run(noClean, false))
      assertEquals(emptyList<String>(), runs)
    }
  }
}
