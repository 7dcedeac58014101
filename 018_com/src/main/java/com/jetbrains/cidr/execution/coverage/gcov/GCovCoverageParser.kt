/*
 * Loads gcov coverage results for a run into a list of coverage models. parse looks in the
 * "coverage" subdirectory of the root directory and collects its gcov files through GCovUtils. It
 * then loads each file into a GCovCoverageModel in parallel, under a cancellable progress window
 * that blocks until loading ends. Files that fail to load are logged and left out.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

class GCovCoverageParser {
  private fun doLoadCoverageModels(
    fileList: List<Path>, workingDirectory: File?,
    project: Project?, environment: CidrToolEnvironment
  ): List<GCovCoverageModel> {
    cidrCoverageLog.info("Total number of gcov files: ${fileList.size}")
    // The try/catch sits inside the map step, so a file that throws only logs a warning and maps
    // to null. It does not stop the parallel stream, and filterNotNull removes those nulls.
    return fileList.parallelStream()
      .map {
        try {
          return@map GCovCoverageModel.loadFrom(it, workingDirectory, project, environment)
        }
        catch (e: Exception) {
          cidrCoverageLog.warn("Failed to parse gcov file: ${e.message}")
        }
        return@map null
      }
      .toList()
      .filterNotNull()
  }

  fun parse(
    rootDirectory: File,
    workingDirectory: File?,
    environment: CidrToolEnvironment,
    project: Project?
  ): Array<GCovCoverageModel> {
    // The Ref carries the list out of the progress lambda. If the task stops before set runs, get
    // returns null and parse returns an empty array.
    var models = Ref.create<List<GCovCoverageModel>>()
    val host = environment.hostMachine
    ProgressManager.getInstance().runProcessWithProgressSynchronously({
                                                                        val coverage = host.getPath(FileUtil.join(rootDirectory.path, "coverage"))
                                                                        models.set(doLoadCoverageModels(GCovUtils.getGCovFiles(host, coverage, false),
                                                                                                        workingDirectory, project, environment))
                                                                      }, CidrCoverageBundle.message("coverage.reading.output.data"), true, project)
    return models.get()?.toTypedArray() ?: emptyArray()
  }
}
