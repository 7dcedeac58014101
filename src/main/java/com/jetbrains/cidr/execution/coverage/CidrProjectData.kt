package com.jetbrains.cidr.execution.coverage

import com.intellij.rt.coverage.data.ProjectData

/**
 * Line data of every source file of a run, keyed by file path, plus each file's branch counts.
 */
class CidrProjectData : ProjectData() {
  private val branchCoverageData = HashMap<String, CidrBranchCoverageFileData>()

  @Synchronized
  fun getOrCreateBranchCoverageData(filePath: String): CidrBranchCoverageFileData =
    branchCoverageData.getOrPut(filePath) { CidrBranchCoverageFileData(0, 0) }

  @Synchronized
  fun getBranchCoverageData(filePath: String): CidrBranchCoverageFileData? = branchCoverageData[filePath]
}
