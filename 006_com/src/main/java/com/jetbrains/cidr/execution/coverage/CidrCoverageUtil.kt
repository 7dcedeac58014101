/*
 * Helpers for CIDR coverage. They read or write the tool environment on a CidrCoverageSuite,
 * return a configuration's coverage runner or a suite's run configuration, and show a "Coverage"
 * balloon on the UI thread. The configuration overload of setEnvironment looks up the
 * configuration's current suite through CoverageEnabledConfiguration and passes it to the suite
 * overload.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

import javax.swing.event.HyperlinkListener

class CidrCoverageUtil {

  companion object {
    fun getEnvironment(coverageSuite: CoverageSuite?): CidrToolEnvironment? {
      // Returns null both for a null suite and for any suite that is not a CidrCoverageSuite.
      return if (coverageSuite is CidrCoverageSuite) coverageSuite.toolEnvironment else null
    }

    fun setEnvironment(configuration: RunConfigurationBase<*>, environment: CidrToolEnvironment) {
      setEnvironment(CoverageEnabledConfiguration.getOrCreate(configuration).currentCoverageSuite, environment)
    }

    fun setEnvironment(coverageSuite: CoverageSuite, environment: CidrToolEnvironment) {
      // A suite of any other type is left unchanged, and the call gives no error.
      if (coverageSuite is CidrCoverageSuite) {
        coverageSuite.toolEnvironment = environment
      }
    }

    fun showBalloon(@NlsContexts.PopupContent message: String, messageType: MessageType, listener: HyperlinkListener?, project: Project) {
      // On the dispatch thread the balloon is shown at once. Any other thread queues it with
      // invokeLater, so a background caller does not block waiting for the UI.
      if (ApplicationManager.getApplication().isDispatchThread) {
        ToolWindowManager.getInstance(project).notifyByBalloon("Coverage", messageType, message, null, listener)
      }
      else {
        ApplicationManager.getApplication().invokeLater(
          Runnable { ToolWindowManager.getInstance(project).notifyByBalloon("Coverage", messageType, message, null, listener) },
          ModalityState.defaultModalityState())
      }
    }

    fun getCoverageRunner(configuration: RunConfiguration): CoverageRunner {
      // The configuration must be a RunConfigurationBase that already has a coverage runner.
      // Otherwise the cast or the !! throws.
      return CoverageEnabledConfiguration.getOrCreate(configuration as RunConfigurationBase<*>).coverageRunner!!
    }

    fun getRunConfiguration(coverageSuite: CoverageSuite?): RunConfiguration? {
      // Returns null for a null suite or for a suite that is not a BaseCoverageSuite.
      return if (coverageSuite is BaseCoverageSuite) coverageSuite.configuration as RunConfiguration else null
    }

  }
}
