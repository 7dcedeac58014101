/*
 * Locates gcov coverage data for CMake application configurations in the generation directory of
 * the project's currently selected CMake build configuration. It reports whether .gcov or .gcda
 * files exist there and deletes them on request. The check and the deletion both go through the
 * same directory lookup, so they always act on the same location.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.jetbrains.annotations.NonNls
import java.io.File

class CMakeGCovCoverageDataFileProvider : CidrCoverageDataFileProvider() {
  override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: @NonNls String): Boolean {
    // Accepts either the runner id gcov or CMakeCoverageRunner.ID, and only for CMake application
    // configurations.
    return configuration is CMakeAppRunConfiguration && (coverageRunnerId == "gcov" || coverageRunnerId == CMakeCoverageRunner.ID)
  }

  override fun getLocalCoverageDataPath(configuration: RunConfiguration): String? = getCoverageDataPath(configuration)?.path

  private fun getCoverageDataPath(configuration: RunConfiguration): File? {
    // The directory comes from the project's selected configuration rather than the one passed in,
    // so the parameter only supplies the project.
    val selectedBuildAndRunConfigurations = CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(configuration.getProject()) ?: return null
    val runConfiguration = selectedBuildAndRunConfigurations.runConfiguration ?: return null
    return runConfiguration.configurationGenerationDir
  }

  override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean {
     // A missing directory counts as no data; the inner return exits the whole method with whether
     // any file matched.
     return getCoverageDataPath(configuration)?.let {
      val list = FileUtil.findFilesByMask(CMakeCoverageUtil.GCOV_FILE_PATTERN, it)
      return !list.isEmpty()
    } ?: false
  }

  override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
    getCoverageDataPath(configuration)?.let {
      val list = FileUtil.findFilesByMask(CMakeCoverageUtil.GCOV_FILE_PATTERN, it)
      list.forEach (FileUtil::delete)
    }
  }
}
