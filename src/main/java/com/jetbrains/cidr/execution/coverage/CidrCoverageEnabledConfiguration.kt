package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration

/**
 * The coverage options of a C-family run configuration; its runner is the engine's own.
 */
class CidrCoverageEnabledConfiguration(runner: CoverageRunner, configuration: RunConfigurationBase<*>)
  : CoverageEnabledConfiguration(configuration, runner) {
  /** The run's data lies where the data file provider of the configuration and its runner finds it (a CMake generation directory). */
  override fun createCoverageFile(): String? =
    coverageRunner?.let { CidrCoverageDataFileProvider.getInstance(configuration, it.id)?.getLocalCoverageDataPath(configuration) }
  companion object {
    /**
     * The coverage options of the configuration the suite was run from; null for a suite without a
     * configuration or of another engine.
     */
    fun getCoverageEnabledConfiguration(suite: CoverageSuite?): CidrCoverageEnabledConfiguration? {
      val configuration = (suite as? BaseCoverageSuite)?.configuration ?: return null
      return CoverageEnabledConfiguration.getOrCreate(configuration) as? CidrCoverageEnabledConfiguration
    }
  }
}
