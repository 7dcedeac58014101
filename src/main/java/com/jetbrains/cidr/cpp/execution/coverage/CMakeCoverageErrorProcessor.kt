/*
 * Handles coverage failures for CMake application configurations. When no coverage data is found
 * and a build options installer from CMakeCoverageBuildOptionsInstallerFactory can install, it
 * shows an error balloon whose link runs the installer. The installer is given a callback that
 * reruns the configuration under the Coverage executor. If that rerun cannot be set up, or the
 * configuration is a CTest one, the callback shows a hint to run coverage by hand instead. An
 * ExecutionException produces an error balloon that links to the Coverage settings page. Every
 * other case goes to the base class.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class CMakeCoverageErrorProcessor : CidrCoverageErrorProcessor() {
  override fun isAvailable(configuration: RunConfiguration): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    // getInstaller may return null for this configuration. A null installer, or one whose
    // canInstall is false, falls through to the base class handling.
    val buildOptionsInstaller = CMakeCoverageBuildOptionsInstallerFactory().getInstaller(configuration)
    if (buildOptionsInstaller != null && buildOptionsInstaller.canInstall(configuration, project)) {
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.not.found.auto.fix"),
                                   MessageType.ERROR,
                                   hyperlinkListener = object : HyperlinkListener {
                                     override fun hyperlinkUpdate(event: HyperlinkEvent) {
                                       // Swing also reports hover events (ENTERED and EXITED) to
                                       // this listener, so only an actual click runs the
                                       // installer.
                                       if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return
                                       // The rerun is passed to install as a callback. A false
                                       // return means the flags were not added, which is logged
                                       // and reported in a second error balloon.
                                       val installed = buildOptionsInstaller.install(
                                         { rerunCoverageCallback(configuration, project) }, configuration, project)
                                       if (!installed) {
                                         cidrCoverageLog.warn("Failed to add required flags automatically")
                                         CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.failed"),
                                                                      MessageType.ERROR, project = project)
                                       }
                                     }
                                   }, project)
    }
    else {
      super.onCodeCoverageNotFound(configuration, project)
    }
  }

  override fun onException(exception: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    if (exception is ExecutionException) {
      cidrCoverageLog.warn("Coverage failed with error", exception)
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.message.with.configure", exception.message),
                                   MessageType.ERROR, HyperlinkListener { event ->
        // The balloon link leads to the coverage settings
        if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, "Coverage")
        }
      }, project)
    }
    else super.onException(exception, configuration, project)
  }

  /**
   * CTest configurations always get the manual-run hint and are never rerun automatically, because
   * the short-circuit skips doRerunCoverageCallback for them.
   */
  private fun rerunCoverageCallback(configuration: RunConfiguration, project: Project) {
    if (isCTestExecution(configuration) || !doRerunCoverageCallback(configuration, project))
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.manual.execution"), MessageType.INFO, project = project)
  }

  private fun isCTestExecution(configuration: RunConfiguration): Boolean {
    val type = configuration.type
    // A configuration with a null type gives a null id, which compares as false, so it is not
    // treated as CTest.
    return type?.id == "CTestRunConfiguration"
  }

  /**
   * Returns false if the Coverage executor is not registered, if no settings match the
   * configuration's name, or if the environment cannot be built. In each case the caller falls
   * back to the manual-run hint.
   */
  private fun doRerunCoverageCallback(configuration: RunConfiguration, project: Project): Boolean {
    val executor = ExecutorRegistry.getInstance().getExecutorById("Coverage") ?: return false
    val activeTarget = ExecutionTargetManager.getInstance(project).activeTarget
    val settings = RunManager.getInstance(project).findConfigurationByName(configuration.name) ?: return false
    val environment = ExecutionUtil.createEnvironment(executor, settings)?.target(activeTarget)?.build() ?: return false
    // A throwaway ExecutionEnvironment supplies a fresh execution id for the rerun.
    environment.executionId = ExecutionEnvironment().assignNewExecutionId()
    // The rerun starts directly through the environment's own runner. The function returns true
    // once the run is launched, not when it finishes.
    environment.runner.execute(environment)
    return true
  }
}
