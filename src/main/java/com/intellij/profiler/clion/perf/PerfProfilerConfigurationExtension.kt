/*
 * Runs a CLion run configuration's target under `perf record` on Linux and then opens a profiler
 * tab for the launched process. patchCommandLine runs first for a launch: it validates the
 * settings and kernel variables, creates the output file, rewrites the command line and stores the
 * file in the shared ConfigurationExtensionContext. attachToProcess later reads that file back
 * from the same context, so it relies on patchCommandLine having run for the same launch. Both
 * methods act only for the "ProfilerRunner" runner id.
 */
package com.intellij.profiler.clion.perf

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.validateFrequency
import com.intellij.profiler.validateLocalPath
import com.intellij.profiler.validateOutputDirectory
import com.intellij.profiler.clion.isCompatible
import com.intellij.profiler.clion.profilerMessage
import com.intellij.profiler.clion.CPPProfilerSettings
import com.intellij.profiler.clion.profilerConfigurable
import com.intellij.profiler.linux.HasInvalidVariables
import com.intellij.profiler.linux.KernelVariable
import com.intellij.profiler.linux.KernelVariablesChangeRequiredException
import com.intellij.profiler.linux.checkKernelVariables
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * Run configuration extension:
 * - Adds Perf cmd to application arguments
 * - Modifies target application and attaches profiler to it
 */
class PerfProfilerConfigurationExtension : CidrRunConfigurationExtensionBase() {
  /**
   * Carries the perf output file from patchCommandLine to attachToProcess through the context's
   * user data.
   */
  private val PERF_OUTPUT_FILE_KEY: Key<File> = Key.create("perf.output")

  private companion object {
    // Each check lambda receives the variable's current value; perf_event_paranoid passes for any
    // integer up to 1 (so "-1" passes and "2" fails), while kptr_restrict must be exactly "0".
    val requiredKernelVariables: List<KernelVariable> =
      listOf(
        KernelVariable("perf_event_paranoid", "1", check = { it.toInt() <= 1 }),
        KernelVariable("kptr_restrict", "0", check = { it == "0" }),
      )

    private fun addPerfStarter(
      cmdLine: GeneralCommandLine,
      perfPath: String,
      samplingFrequency: Int,
      defaultArgs: List<String>,
      outputPath: String,
    ): GeneralCommandLine {
      // The original executable is read here before it is replaced below, so "/app/bin --x" with
      // frequency 1000, defaultArgs ["-g"] and output /tmp/perf1 becomes "perf record --freq=1000
      // -g -o /tmp/perf1 /app/bin --x".
      cmdLine.parametersList.prependAll(
        "record",
        "--freq=$samplingFrequency",
        *defaultArgs.toTypedArray(),
        "-o", outputPath,
        cmdLine.exePath,
      )
      cmdLine.exePath = perfPath
      return cmdLine
    }
  }

  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>) = true

  override fun isEnabledFor(
    applicableConfiguration: CidrRunConfiguration<*, *>,
    environment: CidrToolEnvironment,
    runnerSettings: RunnerSettings?,
  ) = applicableConfiguration.isCompatible() && SystemInfo.isLinux

  override fun patchCommandLine(
    configuration: CidrRunConfiguration<*, *>,
    runnerSettings: RunnerSettings?,
    environment: CidrToolEnvironment,
    cmdLine: GeneralCommandLine,
    runnerId: String,
    context: ConfigurationExtensionContext,
  ) {
    // Other runners launch with the command line left unchanged.
    if (runnerId != "ProfilerRunner") return

    val project = configuration.project
    val settings = CPPProfilerSettings.instance.state
    val perfPath = settings.executablePath ?: ""
    // Validation returns the first problem instead of throwing it, so the launch aborts here
    // before any output file is created.
    validatePerfSettings(project)
      ?.let {
        // forward me
        throw it
      }

    // Kernel variables are checked only after the settings pass, and a failure throws with the
    // offending variables and the project.
    val validationResult = checkKernelVariables(requiredKernelVariables)
    if (validationResult is HasInvalidVariables) {
      throw KernelVariablesChangeRequiredException(validationResult, project)
    }

    val outputDirectory = File(settings.outputDirectory)
    // Creates the file itself in the configured output directory with prefix "perf" and no suffix,
    // and marks it for deletion at JVM exit when deleteOutputOnExit is set.
    val outputFile = FileUtilRt.createTempFile(
      outputDirectory,
      "perf",
      null,
      true,
      settings.deleteOutputOnExit
    )
    addPerfStarter(cmdLine, perfPath, settings.samplingFrequency, settings.defaultCmdArgs, outputFile.absolutePath)
    context.putUserData(PERF_OUTPUT_FILE_KEY, outputFile)
  }


  override fun attachToProcess(
    configuration: CidrRunConfiguration<*, *>,
    handler: ProcessHandler,
    environment: CidrToolEnvironment,
    runnerSettings: RunnerSettings?,
    runnerId: String,
    context: ConfigurationExtensionContext,
  ) {
    // Remote hosts get no profiler tab.
    if (runnerId != "ProfilerRunner" || environment.hostMachine.isRemote) {
      return
    }

    // Any handler that is not a BaseProcessHandler stops the launch with an ExecutionException.
    if (handler !is BaseProcessHandler<*>) {
      throw ExecutionException(profilerMessage("profiler.exception.cannot.detect.target.process"))
    }

    if (handler is KillableProcessHandler) {
      // Stopping the run then tries a soft termination before a hard kill.
      handler.setShouldKillProcessSoftly(true)
    }

    // A missing value means patchCommandLine did not store a file in this context.
    val outputFile = context.getUserData(PERF_OUTPUT_FILE_KEY)
                       ?: throw ExecutionException(profilerMessage("profiler.exception.cannot.get.output.file"))
    val project = configuration.project
    // The current time is passed as the profiling start timestamp.
    val profilerProcess = PerfProfilerProcess(handler, outputFile, configuration.name, project, System.currentTimeMillis())
    val configurationTypeId = profilerProcess.profilerConfiguration.configurationTypeId
    ProfilerUsageTriggerCollector.reportStart(configurationTypeId, configuration.type?.id.orEmpty())
    ProfilerToolWindowManager.getInstance(project).addProfilerProcessTab(profilerProcess)
  }

  /**
   * Checks the executable path, then the sampling frequency, then the output directory, returning
   * the first error found or null; null paths are validated as empty strings.
   */
  private fun validatePerfSettings(project: Project): MisConfiguredException? {
    val state = CPPProfilerSettings.instance.state

    val executablePath = state.executablePath ?: ""
    val e = validateLocalPath(executablePath, "Perf executable", project, profilerConfigurable::class.java)
    if (e != null) return e

    validateFrequency(state.samplingFrequency, project, profilerConfigurable::class.java)?.let { return it }

    val outputDirectory = state.outputDirectory ?: ""
    return validateOutputDirectory(outputDirectory, project, profilerConfigurable::class.java)
  }
}
