/*
 * Runs gcov over each .gcda file found under a run configuration's coverage data directory once
 * the process has terminated, then gathers the resulting .gcov files into a "coverage"
 * subdirectory. afterProcessTerminated finds the root directory, splits the .gcda files by whether
 * their file name is unique, and runs processGcdaFile for each one. Unique names run concurrently
 * and their .gcov output is moved in one batch. Repeated names run one at a time, and each run's
 * output is moved under a random prefix before the next run. Nothing is done before the process
 * starts.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.coroutines.forEachConcurrent
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.pathString

class GCovCoverageComposer : CidrCoverageComposer("gcov") {
  override suspend fun beforeProcessExecution(configuration: RunConfiguration,
                                              environment: CidrToolEnvironment,
                                              cmdLine: GeneralCommandLine,
                                              context: UserDataHolder) = Unit

  @Suppress("DialogTitleCapitalization")
  @Throws(ExecutionException::class)
  override suspend fun afterProcessTerminated(configuration: RunConfiguration,
                                              environment: CidrToolEnvironment,
                                              event: ProcessEvent,
                                              context: UserDataHolder) {
    // A missing root is not an error: the step just returns and no coverage is collected.
    val rootDirectory = getCoverageRootDirectory(configuration)
    if (rootDirectory == null) {
      cidrCoverageLog.debug("gcov coverage root directory is null or not found")
      return
    }

    val rootDirectoryPath = environment.hostMachine.getPath(rootDirectory)
    val gcdaFiles: List<Path> = GCovUtils.getGCDAFiles(environment.hostMachine, rootDirectoryPath, true)

    // The provider is checked once before any gcov run, so its absence fails the whole step.
    val toolsProvider = GCovCoverageToolProvider.getInstance(configuration) ?:
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.missing"))

    // Files sharing a file name are processed one at a time; unique names can run concurrently
    val gcdaFilesGroupedByFileName = gcdaFiles.groupBy { File(it.pathString).getName() }
    // For example, a/util.gcda and b/util.gcda share "util.gcda" and both go to the sequential
    // list, while a lone c/main.gcda goes to the parallel list.
    val gcdaFilesToParallelProcess = mutableListOf<Path>()
    val gcdaFilesToSequentialProcess = mutableListOf<Path>()
    for (entry in gcdaFilesGroupedByFileName.entries) {
      if (entry.value.size == 1) {
        gcdaFilesToParallelProcess.add(entry.value[0])
      } else {
        gcdaFilesToSequentialProcess.addAll(entry.value)
      }
    }
    cidrCoverageLog.info("Number of .gcov files for parallel processing: ${gcdaFilesToParallelProcess.size}")
    cidrCoverageLog.info("Number of .gcov files for sequential processing: ${gcdaFilesToSequentialProcess.size}")

    gcdaFilesToParallelProcess.forEachConcurrent { path: Path ->
      processGcdaFile(path.pathString, rootDirectory, configuration, environment, toolsProvider)
    }

    // Stops here if cancelled, before any output is moved.
    checkCanceled()

    val outputDirectoryPath = getOrCreateOutputCoverageDirectory(rootDirectoryPath, environment)
    // This batch move has to finish before the sequential loop starts, so that each later move
    // picks up only the .gcov files from the run just made.
    CidrCoverageUtil.moveFilesWithExtensionInBatchMode(environment.hostMachine, rootDirectoryPath, outputDirectoryPath, false, ".gcov")

    for (element in gcdaFilesToSequentialProcess) {
      processGcdaFile(element.pathString, rootDirectory, configuration, environment, toolsProvider)
      // Moving after every run keeps output from runs with the same name from overwriting each
      // other in the root directory.
      moveGcovFilesToOutputDirWithUniquePrefix(rootDirectoryPath, outputDirectoryPath, environment)
    }
  }

  /**
   * Builds rootDirectory/coverage. createDirectory makes only one level; the root must already
   * exist, and it does, since .gcda files were listed from it.
   */
  private fun getOrCreateOutputCoverageDirectory(rootDirectory: Path, environment: CidrToolEnvironment): Path {
    val outputDirectory = FileUtil.join(rootDirectory.pathString, "coverage")
    val outputDirectoryPath = environment.hostMachine.getPath(outputDirectory)

    if (!Files.exists(outputDirectoryPath)) {
      Files.createDirectory(outputDirectoryPath)
    }
    return outputDirectoryPath
  }

  private fun moveGcovFilesToOutputDirWithUniquePrefix(rootDirectory: Path, targetDirectory: Path, environment: CidrToolEnvironment) {
    // Lists only the direct children of the root, not its subdirectories.
    Files.list(rootDirectory).use { stream -> stream
      .filter { it.pathString.endsWith(".gcov") }
      .forEach { path: Path ->
        val fileName = File(path.pathString).name
        // For example, main.cpp.gcov is moved as "<random UUID>#main.cpp.gcov", so names stay
        // distinct across sequential runs.
        val newFileName = UUID.randomUUID().toString() + "#" + fileName
        val newPath = environment.hostMachine.getPath(targetDirectory.pathString, newFileName)
        Files.move(path, newPath, StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }

  /**
   * Builds a gcov command for the .gcda path as mapped by the tool environment, with the coverage
   * root as the working directory, and runs it on the host machine. Non-empty stderr is only
   * logged; the step fails only on a missing tool, a launch failure or a non-zero exit code.
   */
  @Throws(ExecutionException::class)
  suspend fun processGcdaFile(inputFile: String,
                       workingDirectory: String,
                       configuration: RunConfiguration,
                       environment: CidrToolEnvironment,
                       toolsProvider: GCovCoverageToolProvider) {
    val gcov = toolsProvider.createCommandLine(
      environment.toEnvPath(inputFile),
      workingDirectory,
      configuration,
      environment
    ) ?: throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", toolsProvider.getToolName(configuration)))

    val output = try {
      coroutineToIndicator { indicator->
        environment.hostMachine.runProcess(gcov, indicator, -1)
      }
    } catch (e: ExecutionException) {
      // Launch failures are rethrown with the gcov-failure message built from the original
      // message.
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", e.message))
    }

    if (output.stderr.isNotEmpty()) {
      cidrCoverageLog.warn("${toolsProvider.getToolName(configuration)} finished with stderr: ${output.stderr}")
    }
    if (output.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", output.stderr))
    }
  }

  /**
   * Returns null when no data file provider exists for this configuration and runner id.
   */
  private fun getCoverageRootDirectory(configuration: RunConfiguration): String? {
    val instance = CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)
    return instance?.getLocalCoverageDataPath(configuration)
  }
}
