package com.jetbrains.cidr.execution.coverage

/**
 * Coverage information each project file can provide
 */
data class CidrBranchCoverageFileData(
  var totalBranches: Int, var coveredBranches: Int
)
