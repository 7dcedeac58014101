/*
 * Collects gcov coverage for a run configuration. Before the process starts, it deletes stale
 * .gcda and .gcov files under the coverage root. After the process ends, it runs the command line
 * built by GCovCoverageToolProvider on each .gcda file found there, then moves the resulting .gcov
 * files into a `coverage` subdirectory. The root is looked up again through
 * CidrCoverageDataFileProvider on each call. Any tool failure surfaces as an ExecutionException,
 * which stops the remaining files.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.util.UUID

class GCovCoverageComposer : CidrCoverageComposer("gcov") {

  override fun beforeProcessExecution(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine,
    context: UserDataHolder
  ) {
    // gcc adds new counts to existing .gcda files, so leftovers from an earlier run would mix into
    // this run's results. If no root directory resolves, both loops are skipped.
    getGCDAFiles(configuration)?.forEach {
      FileUtil.delete(it)
    }
    getGCovFiles(configuration)?.forEach {
      FileUtil.delete(it)
    }
  }

  override fun afterProcessTerminated(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    event: ProcessEvent,
    context: UserDataHolder,
    indicator: ProgressIndicator
  ) {
    // A missing root only logs and returns. A missing tool provider, below, throws instead.
    val rootDirectory = getCoverageRootDirectory(configuration)
    if (rootDirectory == null) {
      cidrCoverageLog.debug("gcov coverage root directory is null or not found")
      return
    }

    val gcdaFiles = GCovUtils.getGCDAFiles(rootDirectory)

    val toolsProvider = GCovCoverageToolProvider.getInstance(configuration) ?: throw ExecutionException(
      CidrCoverageBundle.message(
        "gcov.tools.missing"
      )
    )

    // Process .gcda files with the same name in the same thread. Different threads may use the same .gcov file as output.
    val gcdaFilesGroupedByFileName = gcdaFiles.groupBy { it.name }
    // Example: a/x.gcda, b/x.gcda and c/y.gcda give the x group two entries, so both go to the
    // sequential list, while y.gcda goes to the parallel list.
    val gcdaFilesToParallelProcess = mutableListOf<File>()
    val gcdaFilesToSequentialProcess = mutableListOf<File>()
    for (entry in gcdaFilesGroupedByFileName.entries) {
      if (entry.value.size == 1) {
        gcdaFilesToParallelProcess.add(entry.value[0])
      } else {
        gcdaFilesToSequentialProcess.addAll(entry.value)
      }
    }

    cidrCoverageLog.info("Number of .gcov files for parallel processing: ${gcdaFilesToParallelProcess.size}")
    cidrCoverageLog.info("Number of .gcov files for sequential processing: ${gcdaFilesToSequentialProcess.size}")

    // Process data files that do not have the same names.
    gcdaFilesToParallelProcess.parallelStream().forEach { file ->
      processGcdaFile(file, rootDirectory, indicator, configuration, environment, toolsProvider)
    }
    // Move the generated .gcov files from the root directory to the `coverage` subdirectory.
    moveGcovFilesToOutputDir(rootDirectory, false)

    // Process data files with the same names one by one; each output gets a unique prefix in the `coverage` subdirectory.
    gcdaFilesToSequentialProcess.forEach { file ->
      processGcdaFile(file, rootDirectory, indicator, configuration, environment, toolsProvider)
      // Moving right after each file clears the root before the next same-named file is processed.
      // Running this loop in parallel would let outputs overwrite each other.
      moveGcovFilesToOutputDir(rootDirectory, true)
    }
  }

  private fun moveGcovFilesToOutputDir(rootDirectory: File, generateUniquePrefix: Boolean) {
    val coverageOutputDir = File(rootDirectory, "coverage")
    // Only .gcov files lying directly in the root are moved; subdirectories are not searched.
    // listFiles yields null when the root is not a readable directory, which makes this a no-op.
    rootDirectory.listFiles { filePath -> FileUtil.extensionEquals(filePath.path, "gcov") }?.forEach {
      // A prefixed name looks like "<uuid>#main.cpp.gcov", so same-named outputs stay distinct in
      // `coverage`.
      val newFileName = if (generateUniquePrefix) UUID.randomUUID().toString() + "#" + it.name else it.name
      val newFile = File(coverageOutputDir, newFileName)
      FileUtil.copyContent(it, newFile)
      FileUtil.delete(it)
    }
  }

  private fun processGcdaFile(
    inputFile: File,
    rootDirectory: File,
    indicator: ProgressIndicator,
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    toolsProvider: GCovCoverageToolProvider
  ) {
    // The input path is converted for the tool environment, but the root path is passed unchanged.
    // A null command line means the tool could not be found.
    val cmdLine = toolsProvider.createCommandLine(
      environment.toEnvPath(inputFile.path),
      rootDirectory.path,
      configuration,
      environment
    ) ?: throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", toolsProvider.getToolName(configuration)))
    val output: ProcessOutput
    try {
      output = environment.hostMachine.runProcess(cmdLine, indicator, -1)
    } catch (e: ExecutionException) {
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", e.message))
    }
    // Stderr alone is only logged; the exit code decides whether the run failed.
    if (output.stderr.isNotEmpty()) {
      cidrCoverageLog.warn("${toolsProvider.getToolName(configuration)} finished with stderr: ${output.stderr}")
    }
    if (output.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", output.stderr))
    }
  }

  /**
   * Returns null when no coverage root resolves, so the caller skips deletion.
   */
  private fun getGCDAFiles(configuration: RunConfiguration): List<File>? {
    val coverageRootDirectory = getCoverageRootDirectory(configuration) ?: return null
    return GCovUtils.getGCDAFiles(coverageRootDirectory)
  }

  private fun getGCovFiles(configuration: RunConfiguration): List<File>? {
    val coverageRootDirectory = getCoverageRootDirectory(configuration) ?: return null
    return GCovUtils.getGCovFiles(coverageRootDirectory)
  }

  private fun getCoverageRootDirectory(configuration: RunConfiguration): File? {
    // The provider is looked up by this composer's coverageRunnerId. A missing provider or data
    // path yields null.
    val instance = CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId) ?: return null
    return instance.getCoverageDataPath(configuration)
  }
}
