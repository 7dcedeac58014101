/*
 * Finds and removes the LLVM coverage output of CMake application runs. Both the JSON report and
 * the raw profile files are expected in the directory of the executable from the project's
 * selected build-and-run configuration, which getRunDirectory resolves. When that directory cannot
 * be resolved, the path is null, existence reports false and deletion removes nothing.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class CMakeLLVMCoverageDataFileProvider : CidrCoverageDataFileProvider() {
  override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String): Boolean {
    // Either runner id is accepted, but only for CMake application configurations.
    return configuration is CMakeAppRunConfiguration && (coverageRunnerId == "llvm-cov" || coverageRunnerId == CMakeCoverageRunner.ID)
  }

  override fun getLocalCoverageDataPath(configuration: RunConfiguration): String? = getCoverageDataPath(configuration)?.path

  private fun getCoverageDataPath(configuration: RunConfiguration): File? {
    val runDirectory = getRunDirectory(configuration)
    if (runDirectory != null) {
      // Only the configuration's name comes from the argument. For a configuration named "app"
      // whose executable is build/app, this gives build/coverage-app.json.
      return File(runDirectory, "coverage-${configuration.name}.json")
    }
    return null
  }

  override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean =
    getCoverageDataPath(configuration)?.exists() ?: false

  override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
    val runDirectory = getRunDirectory(configuration)
    runDirectory?.let {
      // Raw profile files matching the pattern are deleted before the JSON report.
      FileUtil.findFilesByMask(CMakeCoverageUtil.LLVM_PROFILE_FILE_PATTERN, it).forEach { file ->
        FileUtil.delete(file)
      }
    }
    getCoverageDataPath(configuration)?.let { FileUtil.delete(it) }
  }

  private fun getRunDirectory(configuration: RunConfiguration): File? {
    // The directory comes from the project's currently selected build-and-run settings, not from
    // the passed configuration.
    val runSettings = CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(configuration.project) ?: return null
    val runFile = runSettings.getRunFile(configuration.project) ?: return null
    return runFile.parentFile
  }
}
