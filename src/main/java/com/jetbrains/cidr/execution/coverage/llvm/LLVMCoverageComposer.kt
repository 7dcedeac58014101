/*
 * Collects LLVM source-based coverage for one run. Before launch it picks a raw profile path,
 * deletes any stale copy, points the profile environment variables at it, and records that path
 * and the executables in the run's UserDataHolder. After the process ends it merges the raw
 * profile into a profdata file with llvm-profdata. It then runs llvm-cov export with one -object
 * per usable executable and streams its stdout into the coverage data file. Each intermediate file
 * is deleted once the next stage succeeds, so the same context object must be passed to both
 * callbacks.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.CapturingProcessAdapter
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class LLVMCoverageComposer : CidrCoverageComposer("llvm-cov") {

  override suspend fun beforeProcessExecution(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine,
    context: UserDataHolder
  ) {
    // A raw profile path already in the context wins; otherwise it sits beside the coverage data
    // file, e.g. data file /tmp/cov/data.json and configuration "Tests" give
    // /tmp/cov/Tests.profraw.
    val rawFile = context.getUserData(RAW_PROFILE_KEY)
                  ?: getAuxiliaryFile(configuration, "profraw", environment)
    if (rawFile != null) {
      // Stored so afterProcessTerminated reads back exactly this path.
      context.putUserData(RAW_PROFILE_KEY, rawFile)
      withContext(Dispatchers.IO) {
        // A file left by an earlier run would otherwise pass the existence check after termination
        // and be merged as if this run wrote it.
        Files.deleteIfExists(environment.hostMachine.getPath(rawFile))
      }

      // Both variables get the same path, converted by toEnvPath into the form the tool
      // environment sees.
      cmdLine.environment["LLVM_PROFILE_FILE"] = environment.toEnvPath(rawFile.toString())
      cmdLine.environment["__XPC_LLVM_PROFILE_FILE"] = environment.toEnvPath(rawFile.toString())
    }

    // Executables supplied earlier in the context are kept; by default only the launched
    // executable is analysed.
    if (context.getUserData(EXECUTABLES_KEY) == null) {
      context.putUserData(EXECUTABLES_KEY, listOf(cmdLine.exePath))
    }
  }

  override suspend fun afterProcessTerminated(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    event: ProcessEvent,
    context: UserDataHolder
  ) {
    // A missing tools provider fails the step before any profile file is touched.
    val llvmCoverageToolsProvider = LLVMCoverageToolsProvider.getInstance(configuration)
                                    ?: throw ExecutionException(CidrCoverageBundle.message("llvm.tools.missing"))


    val executables = EXECUTABLES_KEY.get(context)
    val profRaw = RAW_PROFILE_KEY.get(context)
    // When the process wrote no raw profile, the step ends quietly with a debug log and no
    // coverage file is produced.
    if (profRaw == null || !Files.exists(environment.hostMachine.getPath(profRaw))) {
      cidrCoverageLog.debug("LLVM profile raw file is not found")
      return
    }
    val profData = getAuxiliaryFile(configuration, "profdata", environment) ?: run {
      cidrCoverageLog.debug("Cannot get path llvm profdata file path")
      return
    }
    // Clears an old profdata so llvm-profdata writes a fresh one.
    withContext(Dispatchers.IO) {
      Files.deleteIfExists(environment.hostMachine.getPath(profData))
    }

    val llvmProfDataCmd = createProfdataCommand(profRaw, profData, llvmCoverageToolsProvider, configuration, environment)
    // The merge runs with no timeout (-1); a nonzero exit throws with stderr, and the raw profile
    // is then left on disk because its deletion comes later.
    coroutineToIndicator {
      val profDataOutput = environment.hostMachine.runProcess(llvmProfDataCmd, it, -1)
      if (profDataOutput.exitCode != 0) {
        throw ExecutionException(CidrCoverageBundle.message("llvm.profdata.merge.failed", profDataOutput.stderr))
      }
    }

    withContext(Dispatchers.IO) {
      Files.deleteIfExists(environment.hostMachine.getPath(profRaw))
    }

    checkCanceled()
    val llvmCovCmd = createCovCommand(profData, llvmCoverageToolsProvider, configuration, environment)

    // The same architecture, when set, follows every -object argument.
    val arch = context.getUserData(ARCH_KEY)
    // Relies on beforeProcessExecution having stored the executable list in this context.
    for (program in executables!!) {
      val hostFilePath = environment.hostMachine.getPath(program)
      // Skips anything not executable, directories and static archives, e.g. libfoo.a is never
      // passed as -object.
      if (!Files.isExecutable(hostFilePath) || Files.isDirectory(hostFilePath) || hostFilePath.toString().endsWith(".a")) {
        continue
      }

      llvmCovCmd.addParameters("-object", environment.toEnvPath(program))
      if (arch != null) {
        llvmCovCmd.addParameters("-arch", arch)
      }
    }

    val coverageFile = getCoverageDataFile(configuration)?.let {
      environment.hostMachine.getPath(it)
    }

    // The profdata file stays on disk on this path, since its deletion happens only after export.
    if (coverageFile == null) {
      cidrCoverageLog.error("Cannot get coverage output file path")
      return
    }
    withContext(Dispatchers.IO) {
      Files.deleteIfExists(coverageFile)
    }

    checkCanceled()
    exportCoverageDataToJson(llvmCovCmd, coverageFile, environment)

    withContext(Dispatchers.IO) {
      // Reached only after a successful export, because export failures throw first.
      Files.deleteIfExists(environment.hostMachine.getPath(profData))
    }
  }

  private suspend fun exportCoverageDataToJson(llvmCov: GeneralCommandLine,
                                               outputFile: Path,
                                               environment: CidrToolEnvironment) {
    // Output capture is off on the builder; the runner's adapter below decides where each stream
    // goes.
    val process = environment.hostMachine.createProcessBuilder().withCapturedOutput(false).build(llvmCov)

    val processAdapterProducer = { processOutput: ProcessOutput ->
      createLLVMCovProcessAdapter(processOutput, outputFile)
    }
    // The runner hands its ProcessOutput to the producer, which wraps it in the file-streaming
    // adapter.
    val processRunner = CapturingProcessRunner(process) { processAdapterProducer.invoke(it) }
    val processOutput: ProcessOutput = coroutineToIndicator {
      processRunner.runProcess(it)
    }

    // stderr is still captured by the adapter, so the failure message carries the tool's
    // diagnostics.
    if (processOutput.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("llvm.cov.export.failed", processOutput.stderr))
    }
  }

  // Streams llvm-cov stdout into the output file; other output is captured as usual
  private fun createLLVMCovProcessAdapter(processOutput: ProcessOutput, outputFile: Path): CapturingProcessAdapter {
    return object : CapturingProcessAdapter(processOutput) {
      /**
       * Opening the writer creates or truncates the output file as soon as the adapter is built;
       * it is closed only in processTerminated.
       */
      private val writer = Files.newBufferedWriter(outputFile)

      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // Stdout goes to the file instead of ProcessOutput, so the returned output's stdout stays
        // empty.
        if (outputType == ProcessOutputTypes.STDOUT) {
          writer.write(event.text)
        }
        else {
          super.onTextAvailable(event, outputType)
        }
      }

      override fun processTerminated(event: ProcessEvent) {
        writer.close()
        super.processTerminated(event)
      }
    }
  }

  private fun createProfdataCommand(rawFile: String,
                                    profFile: String,
                                    llvmPrograms: LLVMCoverageToolsProvider,
                                    configuration: RunConfiguration,
                                    environment: CidrToolEnvironment): GeneralCommandLine {
    val profDataCommandLine = llvmPrograms.createProfdataCommand(configuration, environment)
                              ?: throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-profdata"))
    cidrCoverageLog.debug("llvm-profdata tool to use: ${profDataCommandLine.exePath}")

    // Produces "merge <raw> -o <profdata>" with both paths in environment form.
    profDataCommandLine.withParameters("merge", environment.toEnvPath(rawFile), "-o", environment.toEnvPath(profFile))
    return profDataCommandLine
  }

  private suspend fun createCovCommand(profFile: String,
                                       llvmPrograms: LLVMCoverageToolsProvider,
                                       configuration: RunConfiguration,
                                       environment: CidrToolEnvironment): GeneralCommandLine {
    val llvmCovCommandLine = llvmPrograms.createCovCommand(configuration, environment)
                             ?: throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-cov"))
    cidrCoverageLog.debug("llvm-cov tool to use: ${llvmCovCommandLine.exePath}")

    // Only the profile is set here; the -object and -arch arguments are appended by
    // afterProcessTerminated.
    llvmCovCommandLine.withParameters("export", "-instr-profile", environment.toEnvPath(profFile))

    // The branch summary flag is added only when the setting is on and the tool's help text lists
    // it.
    if (CidrCoverageSettings.getInstance().branchCoverage) {
      if (isBranchCoverageSupportedByExportTool(llvmPrograms, configuration, environment)) {
        llvmCovCommandLine.withParameters("--show-branch-summary")
      }
      else {
        cidrCoverageLog.warn(
          "Branch coverage is disabled programmatically: `llvm-cov export` doesn't provide --show-branch-summary option")
      }
    }
    return llvmCovCommandLine
  }

  private suspend fun isBranchCoverageSupportedByExportTool(
    llvmPrograms: LLVMCoverageToolsProvider,
    configuration: RunConfiguration,
    environment: CidrToolEnvironment
  ): Boolean {
    // A separate command instance is used so the probe's "--help" never ends up on the real export
    // command.
    val gCmdLine = llvmPrograms.createCovCommand(configuration, environment) ?: return false
    gCmdLine.withParameters("export", "--help")
    val llvmCovOutput = coroutineToIndicator {
      environment.hostMachine.runProcess(gCmdLine, it, -1)
    }

    // A plain substring search on the help text decides support.
    return llvmCovOutput.getStdout().trim().contains("--show-branch-summary")
  }

  /**
   * Returns null when no data file provider exists for this configuration and runner, which
   * disables both auxiliary files.
   */
  private fun getCoverageDataFile(configuration: RunConfiguration): String? =
    CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)?.getLocalCoverageDataPath(configuration)

  private fun getAuxiliaryFile(configuration: RunConfiguration, extension: String, environment: CidrToolEnvironment): String? =
    getCoverageDataFile(configuration)?.let {
      // The auxiliary file is named after the configuration, not the data file, e.g.
      // "Tests.profdata".
      FileUtil.join(File(it).parent, "${configuration.name}.$extension")
    }

  companion object {
    /**
     * Optional architecture for llvm-cov; when absent no -arch argument is added.
     */
    @JvmField
    val ARCH_KEY: Key<String> = Key.create<String>("LLVM_COVERAGE_ARCH")

    /**
     * Executables to pass as -object; beforeProcessExecution fills it only if it is still empty.
     */
    @JvmField
    val EXECUTABLES_KEY: Key<Collection<String>> = Key.create<Collection<String>>("LLVM_COVERAGE_PROGRAM_EXECUTABLES")

    /**
     * Raw profile path shared between the launch and termination callbacks.
     */
    @JvmField
    val RAW_PROFILE_KEY: Key<String> = Key.create<String>("LLVM_COVERAGE_RAW_PROFILE")
  }
}
