/*
 * After a run ends, finds the .gcda files under the configuration's coverage data directory and
 * runs the gcov tool on each one through the host machine. It then gathers the resulting .gcov
 * files into a "coverage" subdirectory. Files with unique names are processed in parallel and
 * moved in one batch. Files that share a name are processed one at a time, and each output is
 * moved with a random prefix before the next run. A missing tool or a failed run raises
 * ExecutionException.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

internal class GCovCoverageComposer : CidrCoverageComposer("gcov") {
  /**
   * Leaves the command line unchanged, so all gcov work happens in afterProcessTerminated.
   */
  override fun beforeProcessExecution(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine,
    context: UserDataHolder,
    indicator: ProgressIndicator
  ) {
  }

  override fun afterProcessTerminated(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    event: ProcessEvent,
    context: UserDataHolder,
    indicator: ProgressIndicator
  ) {
    // When no data path is known, the method returns quietly instead of failing.
    val rootDirectory = getCoverageRootDirectory(configuration)
    if (rootDirectory == null) {
      cidrCoverageLog.debug("gcov coverage root directory is null or not found")
      return
    }
    val rootDirectoryPath = environment.hostMachine.getPath(rootDirectory)
    val gcdaFiles = GCovUtils.getGCDAFiles(environment.hostMachine, rootDirectoryPath, true)
    val toolsProvider = GCovCoverageToolProvider.getInstance(configuration)
                        ?: throw ExecutionException(CidrCoverageBundle.message("gcov.tools.missing"))
    // Files sharing a name would produce clashing .gcov outputs, so they are processed one at a time
    val gcdaFilesGroupedByFileName = gcdaFiles.groupBy { File(it.toString()).name }
    val gcdaFilesToParallelProcess = ArrayList<Path>()
    val gcdaFilesToSequentialProcess = ArrayList<Path>()
    // For example, a/foo.gcda and b/foo.gcda share "foo.gcda" and both go to the sequential list,
    // while a lone c/bar.gcda goes to the parallel list.
    for (entry in gcdaFilesGroupedByFileName.entries) {
      if (entry.value.size == 1) {
        gcdaFilesToParallelProcess.add(entry.value[0])
      } else {
        gcdaFilesToSequentialProcess.addAll(entry.value)
      }
    }
    cidrCoverageLog.info("Number of .gcov files for parallel processing: ${gcdaFilesToParallelProcess.size}")
    cidrCoverageLog.info("Number of .gcov files for sequential processing: ${gcdaFilesToSequentialProcess.size}")

    // An ExecutionException thrown by any worker propagates out of forEach and aborts the rest of
    // this method.
    gcdaFilesToParallelProcess.parallelStream().forEach { inputFile ->
      processGcdaFile(inputFile.toString(), rootDirectory, indicator, configuration, environment, toolsProvider)
    }
    // Cancellation is checked only after every parallel run has finished and before anything is
    // moved.
    indicator.checkCanceled()
    val outputDirectoryPath = getOrCreateOutputCoverageDirectory(rootDirectoryPath, environment)
    // Outputs of the parallel runs have distinct names, so they are moved under their plain names
    // in a single batch.
    CidrCoverageUtil.moveFilesWithExtensionInBatchMode(environment.hostMachine,
                                                       rootDirectoryPath,
                                                       outputDirectoryPath,
                                                       shouldExcludeSystemPaths = false,
                                                       ".gcov")

    // Each run's outputs are moved before the next run starts, so a same-named .gcov file cannot
    // overwrite an earlier one in the root directory.
    for (element in gcdaFilesToSequentialProcess) {
      processGcdaFile(element.toString(), rootDirectory, indicator, configuration, environment, toolsProvider)
      moveGcovFilesToOutputDirWithUniquePrefix(rootDirectoryPath, outputDirectoryPath, environment)
    }

  }

  /**
   * The directory is created as a direct child of the root, which already exists at this point.
   */
  private fun getOrCreateOutputCoverageDirectory(rootDirectory: Path, environment: CidrToolEnvironment): Path {
    val outputDirectory = FileUtil.join(rootDirectory.toString(), "coverage")
    val outputDirectoryPath = environment.hostMachine.getPath(outputDirectory)
    if (!Files.exists(outputDirectoryPath)) {
      Files.createDirectory(outputDirectoryPath)
    }
    return outputDirectoryPath
  }

  private fun moveGcovFilesToOutputDirWithUniquePrefix(rootDirectory: Path,
                                                       targetDirectory: Path,
                                                       environment: CidrToolEnvironment) {
    // Files.list is not recursive, so only .gcov files directly in the root are moved; use closes
    // the directory stream.
    Files.list(rootDirectory).use {
      it.filter { path -> path.toString().endsWith(".gcov") }
        .forEach { path ->
          val fileName = File(path.toString()).name
          // For example, "foo.c.gcov" becomes "<random UUID>#foo.c.gcov", so repeated names from
          // sequential runs stay distinct in the target directory.
          val newFileName = "${UUID.randomUUID()}#${fileName}"
          val newPath = environment.hostMachine.getPath(targetDirectory.toString(), newFileName)
          Files.move(path, newPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }
  }


  private fun processGcdaFile(inputFile: String,
                              workingDirectory: String,
                              indicator: ProgressIndicator,
                              configuration: RunConfiguration,
                              environment: CidrToolEnvironment,
                              toolsProvider: GCovCoverageToolProvider) {
    // The working directory is the coverage root, which is where both move steps look for .gcov
    // output.
    val gcov = toolsProvider.createCommandLine(environment.toEnvPath(inputFile), workingDirectory, configuration, environment)
               ?: throw ExecutionException(
                 CidrCoverageBundle.message("coverage.tool.not.found", toolsProvider.getToolName(configuration)))
    val processOutput = try {
      environment.hostMachine.runProcess(gcov, indicator, -1)
    }
    catch (exception: ExecutionException) {
      // The new exception carries only the original message inside the bundle text.
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", exception.message))
    }
    // Stderr output alone only produces a warning; only a nonzero exit code fails the run.
    if (processOutput.stderr.isNotEmpty()) {
      cidrCoverageLog.warn("${toolsProvider.getToolName(configuration)} finished with stderr: ${processOutput.stderr}")
    }
    if (processOutput.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", processOutput.stderr))
    }
  }

  /**
   * Yields null when no provider exists for this runner id or the provider has no local path.
   */
  private fun getCoverageRootDirectory(configuration: RunConfiguration): String? =
    CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)?.getLocalCoverageDataPath(
      configuration)

}
