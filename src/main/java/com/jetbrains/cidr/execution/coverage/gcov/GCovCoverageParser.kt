/*
 * Runs a cancellable modal progress task that lists the .gcov files in a "coverage" subdirectory
 * of the given root on the tool environment's host. It then loads each file into a
 * GCovCoverageModel on a parallel stream. The progress call does not return the lambda's value, so
 * the models come back through a Ref. A file that fails to parse is logged, reported as a warning
 * and dropped, while cancellation and control-flow exceptions propagate.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.gcov.GCovUtils.Companion.getGCovFiles
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal class GCovCoverageParser {

  /**
   * Blocks the caller until the progress task ends; the result holds one model per .gcov file that
   * loaded.
   */
  fun parse(
    rootDirectory: File,
    workingDirectory: File?,
    environment: CidrToolEnvironment,
    project: Project?,
    reporter: CoverageLoadErrorReporter
  ): Array<GCovCoverageModel> {
    // Set only once loading finishes, so it stays empty if the task stops before that point.
    val modelsRef = Ref.create<List<GCovCoverageModel>>()

    val host = environment.hostMachine

    ProgressManager.getInstance().runProcessWithProgressSynchronously(
      {
        // For example, a root of /tmp/run gives /tmp/run/coverage.
        val coverageDirectory = FileUtil.join(rootDirectory.path, "coverage")

        // The paths are resolved on the environment's host machine, with the recursive flag off.
        val gcovFiles = getGCovFiles(host, host.getPath(coverageDirectory), false)

        // An empty list is only warned about; loading still runs and yields an empty result.
        if (gcovFiles.isEmpty()) {
          val message = "Could not find any .gcov files in directory: $coverageDirectory"
          cidrCoverageLog.warn(message)
          reporter.reportWarning(message)
        }

        modelsRef.set(doLoadCoverageModels(gcovFiles, workingDirectory, project, environment, reporter))
      },
      CidrCoverageBundle.message("coverage.reading.output.data"), true, project
    )

    // If the user cancels the progress before the lambda sets the reference, it stays null and no
    // models are returned.
    return modelsRef.get()?.toTypedArray() ?: emptyArray()
  }

  /**
   * Each path maps to a model or to null on failure, and the nulls are removed after collecting.
   * The result can therefore be shorter than gcovFiles, and the log and reporter are called from
   * worker threads.
   */
  private fun doLoadCoverageModels(
    gcovFiles: List<Path>,
    workingDirectory: File?,
    project: Project?,
    environment: CidrToolEnvironment,
    reporter: CoverageLoadErrorReporter
  ): List<GCovCoverageModel> {
    cidrCoverageLog.info("Total number of gcov files: " + gcovFiles.size)
    return gcovFiles
      .parallelStream()
      .map {
        try {
          GCovCoverageModel.loadFrom(it, workingDirectory, project, environment, reporter)
        }
        catch (e: Exception) {
          // These are rethrown so a cancelled progress still stops the stream; any other exception
          // skips just this file.
          if (e is CancellationException || e is ControlFlowException) throw e
          val message = "Failed to parse gcov file: " + e.message
          cidrCoverageLog.warn(message, e)
          reporter.reportWarning(message, e)
          null
        }
      }
      .toList()
      .filterNotNull()
  }
}
