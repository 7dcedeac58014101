/*
 * Wraps a CIDR process launch with coverage collection. Before launch it deletes old coverage data
 * and, unless an external tool composes coverage, lets the applicable composer adjust the command
 * line. After launch it either hands the process to CoverageHelper.attachToProcess or adds a
 * termination listener that calls processCoverageData. processCoverageData clears the selected
 * bundle, warns on a nonzero exit, runs the composer's post-processing, then either reports
 * missing data or resets the suite, stores the environment and loads the gathered coverage. The
 * composer, data file provider and engine are looked up from the configuration on each call.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageHelper
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

open class CidrDefaultCoverageComposerRunner : CidrCoverageComposerRunner() {
  /**
   * Accepts every CIDR configuration; subclasses may narrow this.
   */
  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean {
    return true
  }

  override fun beforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                      environment: CidrToolEnvironment,
                                      cmdLine: GeneralCommandLine,
                                      context: ConfigurationExtensionContext) {
    // Old data is deleted before the external-tool check, so both paths start clean. Otherwise
    // isCoverageDataExist could count files left by an earlier run.
    deleteCoverageData(configuration)
    if (isCoverageComposedByExternalTool(configuration)) return
    onBeforeProcessExecution(configuration, environment, cmdLine, context)
  }

  override fun afterProcessTerminated(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                      handler: ProcessHandler,
                                      environment: CidrToolEnvironment,
                                      runnerSettings: RunnerSettings?,
                                      context: ConfigurationExtensionContext) {
    // When an external tool composes coverage, the platform's CoverageHelper takes over the
    // process, and the composer hooks in this class are skipped.
    if (isCoverageComposedByExternalTool(configuration)) {
      CoverageHelper.attachToProcess(configuration, handler, runnerSettings)
    }
    else {
      handler.addProcessListener(object : ProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
          // Runs with an EmptyProgressIndicator, so no progress is shown for this processing.
          processCoverageData(configuration, event, configuration.project, environment, context, EmptyProgressIndicator(), runnerSettings)
        }
      })
    }
  }

  fun processCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                          event: ProcessEvent,
                          project: Project,
                          environment: CidrToolEnvironment,
                          context: ConfigurationExtensionContext,
                          indicator: ProgressIndicator,
                          runnerSettings: RunnerSettings?) {
    try {
      // invokeAndWait blocks this thread until the UI thread has deselected the current suites
      // bundle, before any new data is handled.
      ApplicationManager.getApplication().invokeAndWait {
        CoverageDataManager.getInstance(project).chooseSuitesBundle(null)
      }
      // A nonzero exit code only shows a warning. Processing continues, so coverage written by a
      // failing run is still checked and loaded.
      if (event.exitCode != 0) {
        CidrCoverageUtil.showBalloon(
          CidrCoverageBundle.message("coverage.process.execution.failed"),
          MessageType.WARNING,
          null,
          project)
      }
      // The composer's post-processing runs before the existence check, so any data files it
      // produces are counted.
      onProcessTerminated(configuration, environment, event, context, indicator)
      if (!isCoverageDataExist(configuration)) {
        // If no error processor is registered for the configuration, missing data is not reported.
        CidrCoverageErrorProcessor.getInstance(configuration)?.onCodeCoverageNotFound(configuration, project)
      }
      else {
        ApplicationManager
          .getApplication()
          .invokeAndWait {
            // The suite is reset on the UI thread before setEnvironment. The environment is then
            // stored on the suite that is current after the reset, which is the suite
            // processGatheredCoverage works with.
            CoverageHelper.resetCoverageSuit(configuration)
          }
        CidrCoverageUtil.setEnvironment(configuration, environment)
        CoverageDataManager.getInstance(project).processGatheredCoverage(configuration, runnerSettings)
      }
    }
    catch (e: ExecutionException) {
      // Only ExecutionException is caught here. Any other exception escapes from the termination
      // listener.
      CidrCoverageErrorProcessor.getInstance(configuration)?.onException(e, configuration, project)
    }
  }

  protected open fun onBeforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                              environment: CidrToolEnvironment,
                                              cmdLine: GeneralCommandLine,
                                              context: ConfigurationExtensionContext) {
    getApplicableComposer(configuration)?.beforeProcessExecution(configuration, environment, cmdLine, context)
  }

  protected open fun onProcessTerminated(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                         environment: CidrToolEnvironment,
                                         event: ProcessEvent,
                                         context: ConfigurationExtensionContext,
                                         indicator: ProgressIndicator) {
    getApplicableComposer(configuration)?.afterProcessTerminated(configuration, environment, event, context, indicator)
  }

  protected open fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>): Boolean {
    // Returns false when no composer applies or no data file provider matches the composer's
    // runner id.
    return getCoverageDataFileProvider(configuration)?.isCoverageDataExist(configuration) ?: false
  }

  protected open fun getCoverageDataFileProvider(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>): CidrCoverageDataFileProvider? {
    // The provider is chosen by the composer's coverageRunnerId. Without an applicable composer
    // the result is null, so deleting data and checking for data both do nothing.
    return getApplicableComposer(configuration)?.let { CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId) }
  }

  /**
   * Looked up again on every call; the result is not cached.
   */
  protected fun getApplicableComposer(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>) = CidrCoverageComposer.getApplicableComposer(configuration)

  protected open fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>) {
    getCoverageDataFileProvider(configuration)?.deleteCoverageData(configuration)
  }

  private fun isCoverageComposedByExternalTool(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>): Boolean {
    // Returns false when no coverage engine applies, so the composer path is used.
    return CidrCoverageEngine.getApplicableEngine(configuration)?.isCoverageComposedByExternalTool ?: false
  }
}
