package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

/**
 * Changes how a run configuration's target is built (extra compiler options) so that a run can
 * give what it needs, such as coverage data.
 */
interface CidrBuildOptionsInstaller {
  /** Whether [install] has something to do for the configuration. */
  fun canInstall(configuration: RunConfigurationBase<*>?, project: Project): Boolean

  /**
   * Starts the change; [onInstallCallback] runs once the configuration builds with it. False when
   * nothing could be changed.
   */
  fun install(onInstallCallback: () -> Unit, configuration: RunConfigurationBase<*>?, project: Project): Boolean
}
