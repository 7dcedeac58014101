package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * Knows where one coverage runner's data files of a run configuration lie.
 */
abstract class CidrCoverageDataFileProvider {
  abstract fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String): Boolean

  /**
   * The local path of the coverage data of the configuration; null when it has none.
   */
  abstract fun getLocalCoverageDataPath(configuration: RunConfiguration): String?

  abstract fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean

  abstract fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment)

  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageDataFileProvider>("cidr.coverage.coverageDataFileProvider")

    /**
     * The first registered provider available for the configuration and runner.
     */
    fun getInstance(configuration: RunConfiguration, coverageRunnerId: String): CidrCoverageDataFileProvider? =
      EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration, coverageRunnerId) }
  }
}
