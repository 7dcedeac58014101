/*
 * Adds LLVM source-based coverage to a run in two phases. Before launch it picks a raw profile
 * path, deletes any old file there, passes the path to the process through environment variables,
 * and records which executables to inspect. After the process ends it merges the raw profile into
 * profdata with llvm-profdata, then runs llvm-cov export and streams its stdout into the coverage
 * data file. The two phases share state only through the UserDataHolder context, under the three
 * keys. The intermediate files sit beside the coverage data file, are named after the
 * configuration, and are deleted once used.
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
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.getCidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

open class LLVMCoverageComposer : CidrCoverageComposer("llvm-cov") {
  companion object {
    /**
     * Optional; when set, it is added as -arch after every -object argument, and when absent no
     * -arch is passed.
     */
    @JvmField
    val ARCH_KEY = Key<String>("LLVM_COVERAGE_ARCH")
    /**
     * Binaries given to llvm-cov as -object; a value set by the caller before launch is kept,
     * otherwise only the launched executable is used.
     */
    @JvmField
    val EXECUTABLES_KEY = Key<Collection<File>>("LLVM_COVERAGE_PROGRAM_EXECUTABLES")
    /**
     * Written before launch and read after termination, so both phases use the same raw profile
     * path.
     */
    @JvmField
    val RAW_PROFILE_KEY = Key<File>("LLVM_COVERAGE_RAW_PROFILE")
  }

  override fun beforeProcessExecution(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine,
    context: UserDataHolder
  ) {
    // A path already in the context wins; otherwise, for a configuration named app whose data file
    // lives in /out, this gives /out/app.profraw, or null when no data file path is known.
    val profileRawFile = context.getUserData(RAW_PROFILE_KEY) ?: getAuxiliaryFile(configuration, "profraw")
    if (profileRawFile != null) {
      // Stored back so afterProcessTerminated finds the path even when it was computed here.
      context.putUserData(RAW_PROFILE_KEY, profileRawFile)
      //If any stale profile raw file exists, it must be removed
      FileUtil.delete(profileRawFile)

      val path = profileRawFile.path
      cmdLine.environment.put("LLVM_PROFILE_FILE", environment.toEnvPath(path))
      //Also pass the profile path under the "__XPC_" prefixed name
      cmdLine.environment.put("__XPC_LLVM_PROFILE_FILE", environment.toEnvPath(path))
    }

    // Only fills in a default and never overwrites executables supplied earlier.
    if (context.getUserData(EXECUTABLES_KEY) == null) {
      context.putUserData(EXECUTABLES_KEY, listOf(File(cmdLine.exePath)))
    }
  }

  override fun afterProcessTerminated(
    configuration: RunConfiguration,
    environment: CidrToolEnvironment,
    event: ProcessEvent,
    context: UserDataHolder,
    indicator: ProgressIndicator
  ) {
    // Missing tools abort post-processing with an error instead of silently skipping coverage.
    val toolsProvider = LLVMCoverageToolsProvider.getInstance(configuration) ?:
    throw ExecutionException(CidrCoverageBundle.message("llvm.tools.missing"))

    val executables = EXECUTABLES_KEY.get(context)

    val profileRawFile = RAW_PROFILE_KEY.get(context)
    // Without a raw profile there is nothing to merge, so it returns early and leaves any earlier
    // coverage file untouched.
    if (profileRawFile == null || !profileRawFile.exists()) {
      getCidrCoverageLog().debug("LLVM profile raw file is not found")
      return
    }

    val profileFile = getAuxiliaryFile(configuration, "profdata")
    if (profileFile == null) {
      getCidrCoverageLog().debug("Cannot get path llvm profdata file path")
      return
    }

    //If any stale profdata file exists, it must be removed
    FileUtil.delete(profileFile)

    // Build the merge command line
    val llvmProfdata = createProfdataCommand(profileRawFile, profileFile, toolsProvider, configuration, environment)

    // Merge profile raw file (.profraw)
    val output = environment.hostMachine.runProcess(llvmProfdata, indicator, -1)

    // On a failed merge the raw profile is kept, because it is only deleted after this check
    // passes.
    if (output.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("llvm.profdata.merge.failed", output.stderr))
    }

    FileUtil.delete(profileRawFile)

    // Checked between merge and export so that cancelling skips the export.
    indicator.checkCanceled()

    // Build the export command line
    val llvmCov = createCovCommand(profileFile, toolsProvider, configuration, environment)
    val arch = context.getUserData(ARCH_KEY)
    // Static archives and paths that are not regular files are skipped; with arch x and
    // executables A and B, the arguments end with -object A -arch x -object B -arch x.
    executables?.forEach {
      if (it.isFile && it.extension != "a") {
        llvmCov.addParameters("-object", environment.toEnvPath(it.path))
        if (arch != null) {
          llvmCov.addParameters("-arch", arch)
        }
      }
    }

    // The assertion relies on this same lookup having succeeded inside getAuxiliaryFile above.
    val coverageFile = getCoverageDataFile(configuration)!!

    //If any stale coverage file exists, it must be removed
    FileUtil.delete(coverageFile)

    // The old file must be deleted first, because the export appends to it rather than overwriting
    // it.
    exportCoverageDataToJson(llvmCov, coverageFile, environment, indicator)

    //No need to keep profdata file
    FileUtil.delete(profileFile)

    indicator.checkCanceled()
  }

  private fun exportCoverageDataToJson(
    llvmCov: GeneralCommandLine,
    outputFile: File,
    environment: CidrToolEnvironment,
    indicator: ProgressIndicator
  ) {
    val process = environment.hostMachine.createProcess(llvmCov, false, false, false, false)

    // The runner passes its ProcessOutput to this factory; stdout goes to the file, so only other
    // streams are captured in processOutput.
    val processRunner = CapturingProcessRunner(process) {
      createLLVMCovProcessAdapter(it, outputFile)
    }
    val processOutput = processRunner.runProcess(indicator)

    // The stderr quoted here is captured by the adapter's fallback to super.
    if (processOutput.exitCode != 0) {
      throw ExecutionException(CidrCoverageBundle.message("llvm.cov.export.failed", processOutput.stderr))
    }
  }

  private fun createLLVMCovProcessAdapter(processOutput: ProcessOutput, outputFile: File): CapturingProcessAdapter {
    return object : CapturingProcessAdapter(processOutput) {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType == ProcessOutputTypes.STDOUT) {
          // Each chunk is appended as it arrives, so the whole JSON is never held in memory and
          // the file must start empty.
          FileUtil.appendToFile(outputFile, event.text)
        } else {
          super.onTextAvailable(event, outputType)
        }
      }
    }
  }

  private fun createProfdataCommand(
    profileRawFile: File,
    profileFile: File,
    toolsProvider: LLVMCoverageToolsProvider,
    configuration: RunConfiguration,
    environment: CidrToolEnvironment
  ): GeneralCommandLine {
    val command = toolsProvider.createProfdataCommand(configuration, environment) ?:
                  throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-profdata"))

    getCidrCoverageLog().debug("llvm-profdata tool to use: ${command.exePath}")

    // The result has the form llvm-profdata merge RAW -o PROFDATA, with both paths converted by
    // toEnvPath.
    return command.withParameters("merge", environment.toEnvPath(profileRawFile.path), "-o", environment.toEnvPath(profileFile.path))
  }

  private fun createCovCommand(
    profileFile: File,
    toolsProvider: LLVMCoverageToolsProvider,
    configuration: RunConfiguration,
    environment: CidrToolEnvironment
  ): GeneralCommandLine {
    val command = toolsProvider.createCovCommand(configuration, environment) ?:
                  throw ExecutionException(CidrCoverageBundle.message("coverage.tool.not.found", "llvm-cov"))

    getCidrCoverageLog().debug("llvm-cov tool to use: ${command.exePath}")

    // The -object and -arch arguments are appended by the caller after this.
    return command.withParameters("export", "-instr-profile", environment.toEnvPath(profileFile.path))
  }

  private fun getCoverageDataFile(configuration: RunConfiguration): File? {
    val instance = CidrCoverageDataFileProvider.getInstance(
      configuration,
      coverageRunnerId
    )
    // Null when no data file provider is registered for this runner id.
    return instance?.getCoverageDataPath(configuration)
  }

  private fun getAuxiliaryFile(configuration: RunConfiguration, extension: String): File? {
    val coverageDataFile = getCoverageDataFile(configuration) ?: return null
    val parentFile = coverageDataFile.parentFile ?: return null
    // Null when the coverage data file has no parent directory.
    return File(parentFile, "${configuration.name}.${extension}")
  }
}
