package com.jetbrains.cidr.execution.coverage

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Application-wide coverage options.
 */
@Service(Service.Level.APP)
class CidrCoverageSettings {
  /**
   * Whether branch coverage is collected and shown next to line coverage.
   */
  var branchCoverage: Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(): CidrCoverageSettings = service()
  }
}
