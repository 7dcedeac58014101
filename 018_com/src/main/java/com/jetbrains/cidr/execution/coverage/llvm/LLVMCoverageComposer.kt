/*
 * Gathers LLVM source-based coverage around one process run. Before launch, beforeProcessExecution
 * picks a raw profile path, deletes any stale copy and points the process at it through
 * environment variables. It also records which executables to inspect. After termination,
 * afterProcessTerminated merges the raw profile with llvm-profdata and runs llvm-cov export over
 * each usable executable. The JSON is streamed into the coverage data file, and the intermediate
 * files are deleted. The shared UserDataHolder carries the profile path, executables and
 * architecture between the two hooks, so the before hook must run on the same context first.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.CapturingProcessAdapter
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

open class LLVMCoverageComposer : CidrCoverageComposer("llvm-cov") {
  companion object {
    /**
     * Binaries passed to llvm-cov as -object. A value already in the context is kept; otherwise it
     * defaults to the launched executable.
     */
    @JvmField
    val EXECUTABLES_KEY = Key<Collection<String>>("LLVM_COVERAGE_PROGRAM_EXECUTABLES")

    /**
     * Host path of the raw profile. A value already in the context takes precedence over the
     * derived .profraw path.
     */
    @JvmField
    val RAW_PROFILE_KEY = Key<String>("LLVM_COVERAGE_RAW_PROFILE")

    /**
     * Optional architecture. When set, an -arch pair follows every -object pair.
     */
    @JvmField
    val ARCH_KEY = Key<String>("LLVM_COVERAGE_ARCH")
  }

  override fun beforeProcessExecution(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine, context: UserDataHolder, indicator: ProgressIndicator
  ) {
    (context.getUserData(RAW_PROFILE_KEY)
     ?: getAuxiliaryFile(configuration, "profraw", environment))?.also { path ->
      context.putUserData(RAW_PROFILE_KEY, path)
      // A leftover profile from an earlier run would otherwise pass the existence check after
      // termination and be merged.
      Files.deleteIfExists(environment.hostMachine.getPath(path))
      cmdLine.environment["LLVM_PROFILE_FILE"] = environment.toEnvPath(path)
      cmdLine.environment["__XPC_LLVM_PROFILE_FILE"] = environment.toEnvPath(path)
    }
    // Only fills the key when it is absent, so a list supplied by the caller is not overwritten.
    context.getUserData(EXECUTABLES_KEY) ?: context.putUserData(EXECUTABLES_KEY, listOf(cmdLine.exePath))
  }

  override fun afterProcessTerminated(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    event: ProcessEvent, context: UserDataHolder, indicator: ProgressIndicator
  ) {
    // A missing tools provider throws even before the raw profile is checked.
    val toolsProvider = LLVMCoverageToolsProvider.getInstance(configuration)
      ?: throw ExecutionException(CidrCoverageBundle.message("llvm.tools.missing"))
    val executables = EXECUTABLES_KEY.get(context)
    val profileRawFile = RAW_PROFILE_KEY.get(context)
    // If the process wrote no raw profile, the method returns quietly and no coverage file is
    // produced.
    if (profileRawFile == null || !Files.exists(environment.hostMachine.getPath(profileRawFile))) {
      cidrCoverageLog.debug("LLVM profile raw file is not found")
      return
    }
    val profileFile = getAuxiliaryFile(configuration, "profdata", environment)
    if (profileFile == null) {
      cidrCoverageLog.debug("Cannot get path llvm profdata file path")
      return
    }
    Files.deleteIfExists(environment.hostMachine.getPath(profileFile))
    val llvmProfdata = createProfdataCommand(profileRawFile, profileFile, toolsProvider, configuration, environment)
    val output = environment.hostMachine.runProcess(llvmProfdata, indicator, -1)
    // A non-zero exit throws with stderr. Because deletion comes after this check, the raw profile
    // stays on disk after a failed merge.
    if (output.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("llvm.profdata.merge.failed", output.stderr))
    }
    Files.deleteIfExists(environment.hostMachine.getPath(profileRawFile))

    indicator.checkCanceled()
    val llvmCov = createCovCommand(profileFile, toolsProvider, configuration, environment, indicator)
    val arch = context.getUserData(ARCH_KEY)
    for (executable in executables.orEmpty()) {
      val executablePath = environment.hostMachine.getPath(executable)
      // Skips paths that are not executable, directories, and names ending in ".a".
      if (!Files.isExecutable(executablePath) || Files.isDirectory(executablePath) || executablePath.toString().endsWith(".a")) continue
      llvmCov.addParameters("-object", environment.toEnvPath(executable))
      if (arch != null) llvmCov.addParameters("-arch", arch)
    }
    val coverageFile = getCoverageDataFile(configuration)?.let { environment.hostMachine.getPath(it) }
    if (coverageFile == null) {
      cidrCoverageLog.error("Cannot get coverage output file path")
      return
    }
    // The stdout adapter appends to this file, so an existing file must be removed first or old
    // JSON would be mixed in.
    Files.deleteIfExists(coverageFile)
    indicator.checkCanceled()
    exportCoverageDataToJson(llvmCov, coverageFile, environment, indicator)
    // The merged profile is deleted only after a successful export; if the export throws, it
    // remains.
    Files.deleteIfExists(environment.hostMachine.getPath(profileFile))
  }

  private fun exportCoverageDataToJson(
    llvmCov: GeneralCommandLine, outputFile: Path, environment: CidrToolEnvironment, indicator: ProgressIndicator
  ) {
    val process = environment.hostMachine.createProcess(llvmCov, false, false, false, false)
    // The runner hands its own ProcessOutput to this factory. Stderr therefore stays captured for
    // the error message, while stdout goes to the file instead of memory.
    val processAdapterProducer: (ProcessOutput) -> ProcessAdapter = { createLLVMCovProcessAdapter(it, outputFile) }
    val processRunner = CapturingProcessRunner(process, processAdapterProducer)
    val processOutput = processRunner.runProcess(indicator)
    if (processOutput.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("llvm.cov.export.failed", processOutput.stderr))
    }
  }

  // Streams stdout into the output file; other output is captured as usual
  internal fun createLLVMCovProcessAdapter(processOutput: ProcessOutput, outputFile: Path): CapturingProcessAdapter {
    return object : CapturingProcessAdapter(processOutput) {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType == ProcessOutputTypes.STDOUT) {
          // Each stdout chunk is appended as it arrives. CREATE makes the file on the first chunk,
          // since it was deleted beforehand.
          Files.writeString(outputFile, event.text, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
        else {
          super.onTextAvailable(event, outputType)
        }
      }
    }
  }

  private fun createProfdataCommand(
    profileRawFile: String, profileFile: String,
    toolsProvider: LLVMCoverageToolsProvider, configuration: RunConfiguration,
    environment: CidrToolEnvironment
  ): GeneralCommandLine {
    val command = toolsProvider.createProfdataCommand(configuration, environment) ?:
    throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-profdata"))
    cidrCoverageLog.debug("llvm-profdata tool to use: " + command.exePath)
    // Produces "merge <raw> -o <profdata>", with both paths converted by toEnvPath.
    return command.withParameters("merge", environment.toEnvPath(profileRawFile), "-o", environment.toEnvPath(profileFile))
  }

  private fun createCovCommand(
    profileFile: String, toolsProvider: LLVMCoverageToolsProvider,
    configuration: RunConfiguration, environment: CidrToolEnvironment, indicator: ProgressIndicator
  ): GeneralCommandLine {
    val command = toolsProvider.createCovCommand(configuration, environment) ?:
    throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-cov"))
    cidrCoverageLog.debug("llvm-cov tool to use: " + command.exePath)
    // The -object and -arch parameters are appended later by afterProcessTerminated, after these
    // base arguments.
    command.withParameters("export", "-instr-profile", environment.toEnvPath(profileFile))
    // The branch summary option is added only when the setting is on and the tool's help text
    // lists it.
    if (CidrCoverageSettings.getInstance().branchCoverage) {
      if (isBranchCoverageSupportedByExportTool(toolsProvider, configuration, environment, indicator)) {
        command.withParameters("--show-branch-summary")
      }
      else {
        cidrCoverageLog.warn("Branch coverage is disabled programmatically: " +
                             "`llvm-cov export` doesn't provide --show-branch-summary option")
      }
    }
    return command
  }

  private fun isBranchCoverageSupportedByExportTool(
    toolsProvider: LLVMCoverageToolsProvider, configuration: RunConfiguration,
    environment: CidrToolEnvironment, indicator: ProgressIndicator
  ): Boolean {
    // Probes with a separate "export --help" process. A null command counts as unsupported.
    val commandLine = toolsProvider.createCovCommand(configuration, environment) ?: return false
    commandLine.withParameters("export", "--help")
    val output = environment.hostMachine.runProcess(commandLine, indicator, -1)
    return output.stdout.trim().contains("--show-branch-summary")
  }

  private fun getCoverageDataFile(configuration: RunConfiguration): String? {
    // Returns null when no data file provider exists for this runner id, which also makes every
    // auxiliary path null.
    return CidrCoverageDataFileProvider.getInstance(configuration, coverageRunnerId)?.getLocalCoverageDataPath(configuration)
  }

  private fun getAuxiliaryFile(configuration: RunConfiguration, extension: String, environment: CidrToolEnvironment): String? {
    val file = getCoverageDataFile(configuration)
    // The auxiliary file sits beside the coverage data file and is named after the configuration.
    // For example, data file /tmp/cov/data.json, configuration "app" and extension "profraw" give
    // /tmp/cov/app.profraw.
    file?.let { return FileUtil.join(File(it).parent, configuration.name + "." + extension) }
    return null
  }
}
