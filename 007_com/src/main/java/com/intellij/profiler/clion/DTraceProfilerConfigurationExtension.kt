/*
 * Connects a DTrace-based profiler to local run configurations, working in two steps. First, for
 * the profiler runner, patchCommandLine checks the DTrace settings and sets DYLD_INSERT_LIBRARIES
 * to a starter library on the launch command. After launch, attachToProcess reads the started
 * process's pid and attaches a CPPDTraceProfilerProcess to it. If the attach succeeds, SIGINT is
 * sent to the target's process tree and a profiler tab is opened. If it fails, the run is stopped.
 * Remote hosts are rejected with an exception in patchCommandLine and skipped silently in
 * attachToProcess.
 */
package com.intellij.profiler.clion

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.UnixProcessManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.installErrorHandlers
import com.intellij.profiler.clion.dtrace.CPPDTraceProfilerProcess
import com.intellij.profiler.dtrace.legacyDTraceProfilerConfiguration
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.util.system.CpuArch
import java.io.File

class DTraceProfilerConfigurationExtension : ProfilerConfigurationExtension {

  override fun isApplicableFor(configuration: RunConfiguration): Boolean {
    return true
  }

  override fun isEnabledFor(
    configuration: RunConfiguration,
    environmentHost: ProfilerEnvironmentHost,
    runnerSettings: RunnerSettings?,
  ): Boolean {
    // isApplicableFor accepts every configuration, so this is the real gate. The configuration
    // must be compatible, DTrace must be usable, and the host must be local.
    return ProfilerRunChecker.isProfilerCompatible(configuration) && ProfilerRunChecker.isDTraceProfilerCanBeUsed() && !environmentHost.isRemote(configuration.project)
  }

  @Throws(ExecutionException::class)
  override fun patchCommandLine(
    configuration: RunConfiguration,
    environmentHost: ProfilerEnvironmentHost,
    runnerSettings: RunnerSettings?,
    cmdLine: GeneralCommandLine,
    runnerId: String,
    holder: UserDataHolder,
  ) {
    // Command lines for other runners are left untouched, so only the profiler runner gets the
    // injected library.
    if ("ProfilerRunner" != runnerId) return
    if (environmentHost.isRemote(configuration.project)) {
      throw ExecutionException(profilerMessage("profiler.remote.unsupported"))
    }

    // validateDTraceSettings returns the first settings problem instead of throwing it. It is
    // thrown here, before the command line is changed.
    validateDTraceSettings(configuration.project)?.let { throw it }

    val profilerStarterPath = profilerStarterPath()
    // Checking that the file exists first means a missing library fails the launch with its full
    // path. Without this check, the process would start with a variable pointing at nothing.
    if (!profilerStarterPath.exists()) {
      throw ExecutionException(
        profilerMessage(
          "profiler.exception.cannot.find.process.starter",
          profilerStarterPath.absolutePath
        )
      )
    }

    cmdLine.withEnvironment(DYLD_INSERT_LIBRARIES, profilerStarterPath.absolutePath)
  }

  override fun attachToProcess(
    configuration: RunConfiguration,
    handler: ProcessHandler,
    environmentHost: ProfilerEnvironmentHost,
    runnerSettings: RunnerSettings?,
    runnerId: String,
    holder: UserDataHolder,
  ) {
    val project = configuration.project
    if ("ProfilerRunner" != runnerId || environmentHost.isRemote(project)) {
      return
    }

    // Only a BaseProcessHandler exposes the underlying Process. Any other handler, or a null
    // process, ends in an ExecutionException.
    val baseProcessHandler : BaseProcessHandler<*>? = handler as? BaseProcessHandler<*>
    val targetProcess = baseProcessHandler?.process ?: throw ExecutionException(profilerMessage("profiler.exception.cannot.detect.target.process"))

    ProfilerUsageTriggerCollector.logRecordingStarted(
      project,
      legacyDTraceProfilerConfiguration.configurationTypeId,
      configuration.type.id
    )

    val pid =
      try {
        // pid() is a Long and is narrowed to Int for NativeTargetProcess. Process.pid() throws
        // UnsupportedOperationException where the platform cannot supply it.
        targetProcess.pid().toInt()
      }
      catch (e: UnsupportedOperationException) {
        throw ExecutionException(profilerMessage("profiler.exception.cannot.detect.target.process"))
      }

    val nativeTargetProcess = NativeTargetProcess(pid, configuration.name)
    // The attach runs in the background with a 10000 ms timeout. Errors pass through
    // installErrorHandlers and then stop the run via the original handler. On success, the
    // target's process tree gets SIGINT before the tab is added.
    CPPDTraceProfilerProcess
      .attach(nativeTargetProcess, PerformInBackgroundOption.ALWAYS_BACKGROUND, timeoutMs = 10000, project)
      .installErrorHandlers(project)
      .onError { ExecutionManagerImpl.stopProcess(handler) }
      .onSuccess { process: CPPDTraceProfilerProcess ->
        UnixProcessManager.sendSigIntToProcessTree(targetProcess)
        ProfilerToolWindowManager.getInstance(project).addProfilerProcessTab(process)
      }
  }

  companion object {
    private const val DYLD_INSERT_LIBRARIES = "DYLD_INSERT_LIBRARIES"

    private fun profilerStarterPath(): File {
      // The CPU picks the folder. For example, on an Arm64 machine an installed build resolves to
      // the bin path plus profiler/mac/aarch64/libosx-starter.dylib.
      val arch = if (CpuArch.isArm64()) "aarch64" else "x64"
      // When running from sources, the library is looked up under the home path's CIDR/clion/bin
      // tree rather than the installed bin directory.
      return if (PluginManagerCore.isRunningFromSources()) {
        File(PathManager.getHomePath(), "CIDR/clion/bin/profiler/mac/$arch/libosx-starter.dylib")
      }
      else {
        File(PathManager.getBinPath(), "profiler/mac/$arch/libosx-starter.dylib")
      }
    }
  }
}
