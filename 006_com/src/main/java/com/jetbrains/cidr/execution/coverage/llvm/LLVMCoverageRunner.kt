/*
 * Converts an llvm-cov JSON export into IntelliJ ProjectData for the CIDR coverage engine.
 * loadCoverageData first parses the file under a cancellable progress dialog; an invalid model is
 * logged and yields null. Each file mapping's path is converted to a local canonical path. Its
 * ordered segments are then turned into per-line LineData, where each counted segment spreads its
 * hit count over the lines up to the next segment.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.rt.coverage.data.LineData
import com.intellij.rt.coverage.data.ProjectData
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class LLVMCoverageRunner : CoverageRunner() {

  override fun getId() = ID

  override fun getPresentableName(): String = CidrCoverageBundle.message("llvm.name")

  override fun getDataFileExtension() = "json"

  override fun acceptsCoverageEngine(engine: CoverageEngine) = engine is CidrCoverageEngine

  override fun loadCoverageData(sessionDataFile: File, coverageSuite: CoverageSuite?): ProjectData? {
    val model = parseModel(sessionDataFile, coverageSuite?.project) ?: return null
    val environment = CidrCoverageUtil.getEnvironment(coverageSuite) ?: CidrToolEnvironment()
    return ProjectData().apply {
      for (mapping in model.mappings) {
        for (fileMapping in mapping.fileMappings) {
          // When the suite has no environment, a default CidrToolEnvironment is used.
          // Canonicalizing the path lets mappings for the same file reuse one class data entry.
          val fileData = getOrCreateClassData(FileUtil.toCanonicalPath(environment.toLocalPath(fileMapping.name)))
          val maxLine = fileMapping.segments.lastOrNull()?.beginLine ?: -1
          val lineArray = arrayOfNulls<LineData>(maxLine + 1)
          // A counted segment applies to every line up to the start of the following segment
          var currentSegment: LLVMCoverageModel.Segment? = null
          for (nextSegment in fileMapping.segments) {
            if (currentSegment != null) {
              for (index in currentSegment.beginLine..nextSegment.beginLine) {
                val exists = lineArray[index] != null
                val lineData = lineArray[index] ?: LineData(index, null)
                // LineData holds int hits, so larger counts are clamped to Int.MAX_VALUE.
                val hits = minOf(currentSegment.count, Int.MAX_VALUE.toLong()).toInt()
                // Only a line already written by an earlier segment gets a switch entry keyed by
                // this segment's column. The first segment to reach a line adds no entry.
                if (exists) {
                  val switchData = lineData.getSwitchData(0) ?: lineData.addSwitch(0, IntArray(0))
                  switchData.setKeysAndHits(switchData.keys + currentSegment.beginColumn, switchData.hits + hits)
                  switchData.defaultHits = maxOf(switchData.defaultHits, hits)
                }
                // A line's hits are the largest count among all segments covering it.
                lineData.hits = maxOf(lineData.hits, hits)
                lineArray[index] = lineData
              }
            }
            // A segment without a count ends the previous region, and nothing is written until the
            // next counted segment.
            currentSegment = if (nextSegment.hasCount) nextSegment else null
          }
          lineArray.forEach { it?.fillArrays() }
          fileData.setLines(lineArray)
        }
      }
    }
  }

  /**
   * Only InvalidModelException is caught; any other exception from parsing propagates to the
   * caller.
   */
  private fun parseModel(sessionDataFile: File, project: Project?) = try {
    doParseModel(sessionDataFile, project)
  }
  catch (e: LLVMCoverageModel.InvalidModelException) {
    cidrCoverageLog.warn(e)
    null
  }

  private fun doParseModel(sessionDataFile: File, project: Project?): LLVMCoverageModel {
    // Parsing runs synchronously behind a cancellable progress dialog, and the project may be
    // null.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      ThrowableComputable<LLVMCoverageModel, Exception> { LLVMCoverageModel.fromFile(sessionDataFile) },
      CidrCoverageBundle.message("coverage.processing.progress"),
      true,
      project
    )
  }

  companion object {
    const val ID = "llvm-cov"
  }
}
