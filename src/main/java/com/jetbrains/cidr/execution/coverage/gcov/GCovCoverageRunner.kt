/*
 * Supplies "gcov" coverage for suites run by CidrCoverageEngine. loadCoverageData passes the
 * session data file to GCovCoverageParser as its root directory, along with the configuration's
 * coverage file path as the working directory and the suite's tool environment. It then turns each
 * model with lines into per-file LineData and branch counts inside a CidrProjectData. Models
 * sharing a file path reuse the same ClassData and branch data, so their hits and branch counts
 * accumulate rather than replace each other.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.CoverageLoadingResult
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.SuccessCoverageLoadingResult
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.rt.coverage.data.ClassData
import com.intellij.rt.coverage.data.LineData
import com.jetbrains.cidr.execution.coverage.CidrBranchCoverageFileData
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEnabledConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageModel.GCovLineModel
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.jetbrains.annotations.NonNls
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast

class GCovCoverageRunner : CoverageRunner() {

  override fun getPresentableName(): String = CidrCoverageBundle.message("gcov.name")

  override fun getDataFileExtension(): String = "gcov"

  override fun getId(): @NonNls String = ID

  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean = engine is CidrCoverageEngine

  override fun loadCoverageData(
    sessionDataFile: File,
    baseCoverageSuite: CoverageSuite?,
    reporter: CoverageLoadErrorReporter
  ): CoverageLoadingResult {
    // With a null suite the configuration, working directory and project are all null, and a
    // default CidrToolEnvironment is used.
    val configuration = CidrCoverageEnabledConfiguration.getCoverageEnabledConfiguration(baseCoverageSuite)
    val environment = CidrCoverageUtil.getEnvironment(baseCoverageSuite) ?: CidrToolEnvironment()

    val workingDirectory = configuration?.coverageFilePath?.let { File(it) }

    val models = parseModel(sessionDataFile, workingDirectory, environment, baseCoverageSuite?.project, reporter)
    val projectData = CidrProjectData()

    for (model in models) {
      // A model with no lines is skipped, since the sizing below reads its last line.
      if (model.lines.isEmpty()) continue

      val fileData = projectData.getOrCreateClassData(model.filePath)
      val branchCoverageData = projectData.getOrCreateBranchCoverageData(model.filePath)
      // Sized from the last line's index, which assumes the lines are sorted by lineIndex, or from
      // the lines already held for this file if those are longer. For example, a last lineIndex of
      // 41 gives 42 slots, most of them null.
      val previousLines = fileData.lines
      val lines = arrayOfNulls<LineData>(maxOf(model.lines.last().lineIndex + 1, previousLines?.size ?: 0))

      for (line in model.lines) {
        // A totalHits of -1 is not turned into line data, so the slot stays null unless an earlier
        // entry fills it below.
        if (line.totalHits == -1) continue
        try {
          lines[line.lineIndex] = createLineData(line, fileData, branchCoverageData)
        }
        catch (e: Exception) {
          if (e is CancellationException || e is ControlFlowException) throw e
          cidrCoverageLog.warn("Failed to create gcov coverage line data", e)
          // A failure loses only this line; the rest of the file still loads.
          reporter.reportWarning("Failed to create gcov coverage line data for line ${line.lineIndex} in ${model.filePath}: ${e.message}", e)
        }
      }
      // Only slots this model left null take the older entry, because filled slots already merged
      // it in createLineData.
      previousLines?.forEachIndexed { index, previous -> if (lines[index] == null) lines[index] = previous as LineData? }

      // The setting is read again for each model, so it decides per file whether the fallback
      // below applies.
      val branchCoverage = CidrCoverageSettings.getInstance().branchCoverage
      if (branchCoverage) {
        // Without branch data, a file with any executed line counts as fully branch-covered
        if (branchCoverageData.totalBranches == 0 && lines.any { it != null && it.hits > 0 }) {
          branchCoverageData.totalBranches = 1
          branchCoverageData.coveredBranches = 1
        }
      }

      // fillArrays is called on every stored entry before the array is placed on the ClassData.
      lines.forEach {
        it?.fillArrays()
      }
      // This replaces the file's lines, so older entries survive only through the merge and fill
      // steps above.
      fileData.lines = lines
    }

    return SuccessCoverageLoadingResult(projectData)
  }

  private fun parseModel(
    sessionDataFile: File,
    workingDirectory: File?,
    environment: CidrToolEnvironment,
    project: Project?,
    reporter: CoverageLoadErrorReporter
  ): Array<GCovCoverageModel> {
    val parser = GCovCoverageParser()
    return parser.parse(sessionDataFile, workingDirectory, environment, project, reporter)
  }

  /**
   * Builds one line from its hit count plus one jump per branch of every block, numbered in order
   * across blocks. For example, a block with 10 hits and branches taken 7 and 0 gives jumps (true
   * 7, false 3) and (true 0, false 10), adding 2 to totalBranches and 1 to coveredBranches.
   */
  private fun createLineData(line: GCovLineModel, fileData: ClassData, branchCoverageData: CidrBranchCoverageFileData): LineData {
    val lineData = LineData(line.lineIndex, null)
    lineData.hits = line.totalHits
    if (line.blocks.isNotEmpty()) {
      var jumpIndex = 0
      for (block in line.blocks) {
        for (branch in block.branches) {
          val jump = lineData.addJump(jumpIndex++)
          jump.trueHits = branch.taken
          // The floor of zero keeps falseHits from going negative when a branch reports more takes
          // than its block's hits: 3 - 5 gives 0.
          jump.falseHits = 0.coerceAtLeast(block.hits - branch.taken)
          branchCoverageData.totalBranches++
          if (branch.taken > 0) {
            branchCoverageData.coveredBranches++
          }
        }
      }
    }
    // The entry an earlier model stored at this index is merged in, so data for the same line from
    // several models is combined.
    fileData.lines?.getOrNull(line.lineIndex)?.let { lineData.merge(it as LineData) }
    return lineData
  }

  companion object {
    /**
     * Returned by getId to identify this runner.
     */
    const val ID: @NonNls String = "gcov"
  }
}
