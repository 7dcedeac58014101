/*
 * Gathers gcov coverage reports once the profiled process has exited. It finds every .gcda file
 * under the coverage root and runs the gcov tool on each one, using the root as the working
 * directory. It then collects the .gcov files that gcov writes there into a "coverage"
 * subdirectory. Files whose bare names are unique are processed in parallel, and their output is
 * moved in one batch. Files that share a name are processed one at a time, and each run's output
 * is moved under a random prefix before the next run can overwrite it.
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
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

class GCovCoverageComposer : CidrCoverageComposer("gcov") {
    /**
     * Does nothing before launch, because gcov only needs the .gcda files that exist after the
     * run.
     */
    override fun beforeProcessExecution(configuration: RunConfiguration,
                                        environment: CidrToolEnvironment,
                                        cmdLine: GeneralCommandLine,
                                        context: UserDataHolder,
                                        indicator: ProgressIndicator) {
    }

    override fun afterProcessTerminated(configuration: RunConfiguration,
                                        environment: CidrToolEnvironment,
                                        event: ProcessEvent,
                                        context: UserDataHolder,
                                        indicator: ProgressIndicator) {
        // No data file provider, or no local data path, ends the collection quietly with only a
        // debug log and no error.
        val rootDirectory = getCoverageRootDirectory(configuration) ?: run {
            cidrCoverageLog.debug("gcov coverage root directory is null or not found")
            return
        }
        val rootDirectoryPath = environment.hostMachine.getPath(rootDirectory)
        val gcdaFiles = GCovUtils.getGCDAFiles(environment.hostMachine, rootDirectoryPath, true)
        // The tool provider is looked up after the file search, so a missing provider throws even
        // when no .gcda files were found.
        val toolsProvider = GCovCoverageToolProvider.getInstance(configuration)
                            ?: throw ExecutionException(CidrCoverageBundle.message("gcov.tools.missing"))

        // Grouping uses only the file name, because gcov names its output after the source file in
        // the shared working directory. For example, build/x.dir/main.cc.gcda and
        // build/x.dir/foo/main.cc.gcda form a group of 2 and go to the sequential list, while a
        // lone util.cc.gcda goes to the parallel list.
        val gcdaFilesGroupedByFileName = gcdaFiles.groupBy { File(it.toString()).name }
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

        // Find all gcda files that can be processed in parallel and invoke gcov tool with the same working directory
        // This will generate .gcov files for each execution and the same working directory without conflicts
        gcdaFilesToParallelProcess.parallelStream()
                .forEach { processGcdaFile(it.toString(), rootDirectory, indicator, configuration, environment, toolsProvider) }

        // A cancellation here throws before the parallel output is moved, so those .gcov files
        // stay in the root directory.
        indicator.checkCanceled()
        // Create directory in rootDirectory and move all .gcov files to it
        val outputDirectoryPath = getOrCreateOutputCoverageDirectory(rootDirectoryPath, environment)
        // The sequential loop below only works if this batch move runs first. Otherwise its
        // per-file move would sweep up the parallel output and rename it as well.
        CidrCoverageUtil.moveFilesWithExtensionInBatchMode(environment.hostMachine, rootDirectoryPath, outputDirectoryPath,
                false, ".gcov")

        // Process gcda files that need to be processed sequentially as it is not possible to generate unique .gcov files
        // An example for case of this is having multiple gcda files with same filename and same working directory:
        // /Users/user/projects/coversample/build/CMakeFiles/coversample.dir/main.cc.gcda
        // /Users/user/projects/coversample/build/CMakeFiles/coversample.dir/foo/main.cc.gcda
        // gcov will generate main.cc.gcov file for each of the gcda files above and if you process them in parallel you will
        // end up with multiple processes writing to the same file.
        for (gcdaFile in gcdaFilesToSequentialProcess) {
            // Each run is followed at once by a move, which empties the root of .gcov files before
            // the next same-named input would overwrite them.
            processGcdaFile(gcdaFile.toString(), rootDirectory, indicator, configuration, environment, toolsProvider)
            // Move generated gcov files to the output directory
            moveGcovFilesToOutputDirWithUniquePrefix(rootDirectoryPath, outputDirectoryPath, environment)
        }
    }

    /**
     * The directory sits directly under the coverage root. An existing one is reused with whatever
     * it already holds.
     */
    private fun getOrCreateOutputCoverageDirectory(rootDirectory: Path, environment: CidrToolEnvironment): Path {
        val outputDirectory = FileUtil.join(rootDirectory.toString(), "coverage")
        val outputDirectoryPath = environment.hostMachine.getPath(outputDirectory)
        if (!Files.exists(outputDirectoryPath)) {
            Files.createDirectory(outputDirectoryPath)
        }
        return outputDirectoryPath
    }

    @Throws(IOException::class)
    private fun moveGcovFilesToOutputDirWithUniquePrefix(rootDirectory: Path, targetDirectory: Path, environment: CidrToolEnvironment) {
        // Files.list is not recursive, so only .gcov files at the top level of the root are moved.
        // The use block closes the directory stream.
        Files.list(rootDirectory).use { files ->
            files
                    .filter { it.toString().endsWith(".gcov") }
                    .forEach {
                        val fileName = File(it.toString()).name
                        // A name such as "<random-uuid>#main.cc.gcov" keeps two main.cc.gcov
                        // outputs from different runs apart in the target directory.
                        val newFileName = UUID.randomUUID().toString() + "#" + fileName
                        val target = environment.hostMachine.getPath(targetDirectory.toString(), newFileName)
                        Files.move(it, target, StandardCopyOption.REPLACE_EXISTING)
                    }
        }
    }

    private fun processGcdaFile(inputFile: String,
                                workingDirectory: String,
                                indicator: ProgressIndicator,
                                configuration: RunConfiguration,
                                environment: CidrToolEnvironment,
                                toolsProvider: GCovCoverageToolProvider) {
        // Only the input path is converted into the tool environment's form. The working directory
        // is passed to the command line as given.
        val s = environment.toEnvPath(inputFile)
        val gcov = toolsProvider.createCommandLine(s, workingDirectory, configuration, environment)
                   ?: throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", toolsProvider.getToolName(configuration)))
        val processOutput: ProcessOutput
        try {
            processOutput = environment.hostMachine.runProcess(gcov, indicator, -1)
        } catch (e: ExecutionException) {
            // A launch failure is rethrown with the coverage bundle's "gcov.tools.failed" message
            // wrapping the original text.
            throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", e.message))
        }

        // Stderr is logged even on success. A nonzero exit code throws, and when that happens
        // inside the parallel stream it stops afterProcessTerminated before any output is moved.
        if (processOutput.stderr.isNotEmpty()) {
            cidrCoverageLog.warn(toolsProvider.getToolName(configuration) + " finished with stderr: " + processOutput.stderr)
        }
        if (processOutput.exitCode != 0) {
            throw ExecutionException(CidrCoverageBundle.message("gcov.tools.failed", processOutput.stderr))
        }
    }

    private fun getCoverageRootDirectory(configuration: RunConfiguration): String? {
        // The root is the local coverage data path that the provider registered under this
        // composer's runner id reports.
        val instance = CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)
        return instance?.getLocalCoverageDataPath(configuration)
    }
}
