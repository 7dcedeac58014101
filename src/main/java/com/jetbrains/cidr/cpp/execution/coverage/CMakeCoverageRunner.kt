/*
 * Serves as the coverage runner for CMakeCoverageEngine and loads a session's data through one of
 * two runners. If an "llvm-cov" data file provider exists and reports data, LLVMCoverageRunner
 * reads that provider's local data path. Otherwise GCovCoverageRunner reads the session data file.
 * The runner's presentable name and its id are the same bundle message.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.rt.coverage.data.ProjectData
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageRunner
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageRunner
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class CMakeCoverageRunner : CoverageRunner() {
  override fun getPresentableName(): String = ID
  override fun getDataFileExtension(): String = ""
  override fun getId(): String = ID

  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean {
    return engine is CMakeCoverageEngine
  }

  override fun loadCoverageData(sessionDataFile: File, baseCoverageSuite: CoverageSuite?): ProjectData? {
    // A suite with no run configuration yields null, and nothing is loaded.
    val configuration = CidrCoverageUtil.getRunConfiguration(baseCoverageSuite) ?: return null
    val llvmDataFileProvider = CidrCoverageDataFileProvider.getInstance(configuration, "llvm-cov")
    // When the suite carries no environment, a default CidrToolEnvironment is used for the
    // existence check.
    val environment = CidrCoverageUtil.getEnvironment(baseCoverageSuite) ?: CidrToolEnvironment()
    // LLVM data takes priority. In that branch sessionDataFile is ignored, and the provider must
    // return a non-null local path, because !! throws otherwise.
    val projectData: ProjectData? = if (llvmDataFileProvider != null && llvmDataFileProvider.isCoverageDataExist(configuration, environment)) {
      CoverageRunner.getInstance(LLVMCoverageRunner::class.java)
        .loadCoverageData(File(llvmDataFileProvider.getLocalCoverageDataPath(configuration)!!), baseCoverageSuite)
    }
    else {
      CoverageRunner.getInstance(GCovCoverageRunner::class.java)
        .loadCoverageData(sessionDataFile, baseCoverageSuite)
    }

    return projectData
  }

  companion object {
    /**
     * The id is the localized bundle text, so getId and getPresentableName always return the same
     * string.
     */
    val ID: String = CidrCoverageBundle.message("gcov.llvm.name")
  }
}
