/*
 * Hooks a DTrace profiler into CIDR run configurations on macOS, acting only for the runner id
 * "ProfilerRunner". Before launch, patchCommandLine checks the host, the DTrace settings and the
 * starter library, then injects that library through DYLD_INSERT_LIBRARIES. After launch,
 * attachToProcess attaches the profiler to the started process by its pid. If the attach fails,
 * the process is stopped; if it succeeds, the process tree gets SIGINT and a profiler tab opens.
 */
package com.intellij.profiler.clion

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.UnixProcessManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.installErrorHandlers
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.clion.dtrace.CPPDTraceProfilerProcess
import com.intellij.profiler.dtrace.legacyDTraceProfilerConfiguration
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class DTraceProfilerConfigurationExtension : CidrRunConfigurationExtensionBase() {

  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>) = true

  override fun isEnabledFor(applicableConfiguration: CidrRunConfiguration<*, *>,
                            environment: CidrToolEnvironment,
                            runnerSettings: RunnerSettings?): Boolean {
    // Applies to every configuration type, but is enabled only on macOS and only when isCompatible
    // holds for the configuration.
    return applicableConfiguration.isCompatible() && SystemInfo.isMac
  }

  override fun patchCommandLine(configuration: CidrRunConfiguration<*, *>,
                                runnerSettings: RunnerSettings?,
                                environment: CidrToolEnvironment,
                                cmdLine: GeneralCommandLine,
                                runnerId: String,
                                context: ConfigurationExtensionContext) {
    // Any other runner id leaves the command line unchanged and skips every check below.
    if (runnerId != "ProfilerRunner") return

    // Remote hosts are rejected here before launch, whereas attachToProcess simply returns for
    // them.
    if (environment.hostMachine.isRemote) {
      throw ExecutionException(profilerMessage("profiler.remote.unsupported"))
    }

    // The first settings problem found, the executable path before the sampling frequency, aborts
    // the launch with its ExecutionException.
    validateDTraceSettings(configuration.project)?.let { throw it }

    val processStarter = profilerStarterPath()
    if (!processStarter.exists()) {
      throw ExecutionException(profilerMessage("profiler.exception.cannot.find.process.starter"))
    }

    // The macOS dynamic loader loads libraries listed in this variable into the target process,
    // and an absolute path keeps this independent of the working directory.
    cmdLine.withEnvironment(DYLD_INSERT_LIBRARIES, processStarter.absolutePath)
  }

  override fun attachToProcess(configuration: CidrRunConfiguration<*, *>,
                               handler: ProcessHandler,
                               environment: CidrToolEnvironment,
                               runnerSettings: RunnerSettings?,
                               runnerId: String,
                               context: ConfigurationExtensionContext) {
    if (runnerId != "ProfilerRunner") return

    if (environment.hostMachine.isRemote) return

    // The pid is reachable only through a BaseProcessHandler, so any other handler type fails the
    // attach with an ExecutionException.
    val process = (handler as? BaseProcessHandler<*>)?.process ?: throw ExecutionException(profilerMessage("profiler.exception.cannot.detect.target.process"))

    ProfilerUsageTriggerCollector.reportStart(legacyDTraceProfilerConfiguration.configurationTypeId, configuration.type?.id.orEmpty())

    val attachableProcess = NativeTargetProcess(
      pid = process.pid().toInt(),
      prettyHumanReadableNameWithoutPid = configuration.name)

    val project = configuration.project
    // Attaches in the background with a ten-second timeout (10_000 milliseconds), and
    // installErrorHandlers is applied for the project before the callbacks below are chained.
    val onAttach = CPPDTraceProfilerProcess.attach(
      targetProcess = attachableProcess,
      backgroundOption = PerformInBackgroundOption.ALWAYS_BACKGROUND,
      timeoutInMilliseconds = 10_000,
      project = project
    ).installErrorHandlers(project)

    // On failure the launched process is stopped through its handler. On success, SIGINT goes to
    // the whole process tree before the profiler tab is added.
    onAttach
      .onError {
        ExecutionManagerImpl.stopProcess(handler)
      }
      .onSuccess { profilerProcess ->
        UnixProcessManager.sendSigIntToProcessTree(process)
        ProfilerToolWindowManager.getInstance(project).addProfilerProcessTab(profilerProcess)
      }
  }

  companion object {
    private const val DYLD_INSERT_LIBRARIES = "DYLD_INSERT_LIBRARIES"

    private const val BUNDLED_STARTER_PATH = "profiler/macosx/libosx-starter.dylib"
    private const val STARTER_PATH_PROPERTY = "clion.profiler.osx.starter.path"

    /**
     * Resolution order: the clion.profiler.osx.starter.path system property wins if set, then the
     * path under the home directory when running from sources, then the bundled library under the
     * lib directory. The caller, not this method, checks that the file exists.
     */
    private fun profilerStarterPath(): File {
      val starterPath = System.getProperty(STARTER_PATH_PROPERTY)
      if (starterPath != null) return File(starterPath)

      return if (PluginManagerCore.isRunningFromSources()) {
        File(PathManager.getHomePath(), "plugins/profiler/clion/osx-starter/libosx-starter.dylib")
      }
      else {
        File(PathManager.getLibPath(), BUNDLED_STARTER_PATH)
      }
    }
  }
}
