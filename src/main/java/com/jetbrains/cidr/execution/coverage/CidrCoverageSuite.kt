package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.BaseCoverageAnnotator.FileCoverageInfo
import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageFileProvider
import com.intellij.coverage.CoverageRunner
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * One coverage run of a C-family program: besides the line data, the environment the tools ran in
 * and the per-file summaries a tool reported itself.
 */
class CidrCoverageSuite : BaseCoverageSuite {
  private val engine: CidrCoverageEngine
  private var fileSummaries: Map<String, FileCoverageInfo> = emptyMap()

  var toolEnvironment: CidrToolEnvironment? = null

  constructor(engine: CidrCoverageEngine) : super() {
    this.engine = engine
  }

  constructor(engine: CidrCoverageEngine, name: String, project: Project, runner: CoverageRunner,
              fileProvider: CoverageFileProvider, timestamp: Long) : super(name, project, runner, fileProvider, timestamp) {
    this.engine = engine
  }

  /**
   * The summaries by file path; empty unless the tool reported them.
   */
  val summaries: Map<String, FileCoverageInfo>
    get() = fileSummaries

  fun setSummaries(summaries: Map<String, FileCoverageInfo>) {
    fileSummaries = summaries
  }

  override fun getCoverageEngine(): CoverageEngine = engine
}
