/*
 * Extension point that reports coverage runs which produced no coverage: getInstance picks the
 * first registered processor available for the configuration. The default handlers show an error
 * balloon, and subclasses may override them.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType

/**
 * Tells the user why a coverage run produced no coverage.
 */
abstract class CidrCoverageErrorProcessor {
  abstract fun isAvailable(configuration: RunConfiguration): Boolean

  open fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.not.found"), MessageType.ERROR, null, project)
  }

  open fun onException(e: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    cidrCoverageLog.warn(e)
    // The exception is logged as a warning first; one without a message shows the
    // coverage-not-found text instead.
    CidrCoverageUtil.showBalloon(e.message ?: CidrCoverageBundle.message("coverage.not.found"), MessageType.ERROR, null, project)
  }

  companion object {
    /**
     * Processors are tried in registration order.
     */
    private val EP_NAME = ExtensionPointName<CidrCoverageErrorProcessor>("cidr.coverage.coverageErrorProcessor")

    /**
     * The first registered processor available for the configuration.
     */
    fun getInstance(configuration: RunConfiguration): CidrCoverageErrorProcessor? =
      EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration) }
  }
}
