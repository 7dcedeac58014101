/*
 * Forwards AppCode run-configuration hooks to registered extensions. Each method reads runner
 * settings from the execution environment or state and hands the call to the enabled extensions.
 * Command-line patching and process attachment also forward to the CIDR extension manager, each
 * time with a new CidrToolEnvironment. The inherited three-argument attach overload always throws,
 * so callers must pass a CommandLineState and a context.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.RunConfigurationExtensionsManager
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class AppCodeRunConfigurationExtensionManager : RunConfigurationExtensionsManager<AppCodeRunConfiguration, AppCodeRunConfigurationExtension>(AppCodeRunConfigurationExtension.EP_NAME) {
  /**
   * A getter rather than a stored field, so the service is looked up again on each access.
   */
  private val cidrExtensionManager: CidrRunConfigurationExtensionsManager
    get() = CidrRunConfigurationExtensionsManager.getInstance()

  @Throws(ExecutionException::class)
  fun createAdditionalActions(runConfiguration: AppCodeRunConfiguration, product: File, environment: ExecutionEnvironment,
                              buildConfiguration: BuildConfiguration, console: ExecutionConsole,
                              processHandler: ProcessHandler, actions: MutableList<in AnAction>) {
    val runnerSettings = environment.runnerSettings
    // Extensions add their actions straight into the caller's list; `in AnAction` lets that list
    // be typed with any supertype of AnAction.
    processEnabledExtensions(runConfiguration, runnerSettings) { extension ->
      extension.createAdditionalActions(runConfiguration, product, environment, buildConfiguration, console, processHandler, actions)
    }
  }

  @Throws(ExecutionException::class)
  fun installIntoApplicationBundle(configuration: AppCodeRunConfiguration,
                                   environment: ExecutionEnvironment,
                                   buildConfiguration: BuildConfiguration,
                                   mainExecutable: File) {
    val runnerSettings = environment.runnerSettings
    // Receives the built main executable; an ExecutionException from any extension propagates out,
    // and @Throws declares it for Java callers.
    processEnabledExtensions(configuration, runnerSettings) { extension ->
      extension.installIntoApplicationBundle(configuration, environment, buildConfiguration, mainExecutable)
    }
  }

  fun patchCommandLine(configuration: AppCodeRunConfiguration,
                       environment: ExecutionEnvironment,
                       commandLine: GeneralCommandLine,
                       context: ConfigurationExtensionContext) {
    val runnerSettings = environment.runnerSettings
    // AppCode extensions patch the command line first, so the CIDR manager below sees their
    // changes; the context is passed only to the CIDR manager.
    processEnabledExtensions(configuration, runnerSettings) { extension ->
      extension.patchCommandLine(environment, commandLine)
    }

    cidrExtensionManager.patchCommandLine(configuration,
                                          environment.runnerSettings,
                                          CidrToolEnvironment(),
                                          commandLine,
                                          environment.runner.runnerId,
                                          context)
  }

  fun attachExtensionsToProcess(configuration: AppCodeRunConfiguration,
                                handler: ProcessHandler,
                                state: CommandLineState,
                                context: ConfigurationExtensionContext) {
    // Calls the base implementation directly, because the three-argument override below throws.
    super.attachExtensionsToProcess(configuration, handler, state.runnerSettings)
    cidrExtensionManager.attachExtensionsToProcess(configuration,
                                                   handler,
                                                   CidrToolEnvironment(),
                                                   state.runnerSettings,
                                                   state.environment.runner.runnerId,
                                                   context)
  }

  override fun attachExtensionsToProcess(configuration: AppCodeRunConfiguration,
                                         handler: ProcessHandler,
                                         runnerSettings: RunnerSettings?) {
    // Blocks the inherited entry point so attachment cannot skip the CIDR manager step and its
    // context.
    throw UnsupportedOperationException("use other overload")
  }

  fun copyConfiguration(from: AppCodeRunConfiguration, to: AppCodeRunConfiguration) {
    // Uses applicable rather than enabled extensions, so no runner settings are needed; each
    // extension copies its own data from `from` into `to`.
    processApplicableExtensions(from) { extension ->
      extension.copyConfiguration(from, to)
    }
  }

  companion object {
    /**
     * Lets Java code call the static getter directly on the class, without going through the
     * companion.
     */
    @JvmStatic
    val instance: AppCodeRunConfigurationExtensionManager
      get() = ApplicationManager.getApplication().getService(AppCodeRunConfigurationExtensionManager::class.java)
  }
}
