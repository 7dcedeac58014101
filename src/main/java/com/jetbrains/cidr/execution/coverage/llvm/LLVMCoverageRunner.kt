/*
 * Turns an llvm-cov JSON export into IntelliJ coverage data. loadCoverageData parses the file into
 * an LLVMCoverageModel under a progress dialog, then walks each file's segments to build per-line
 * LineData, per-file line summaries and branch totals. When the file's Document is found,
 * containsStatementsInRange keeps lines that a segment touches only with whitespace or semicolons
 * from being marked. Summaries are handed to the suite only when it is a CidrCoverageSuite.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.coverage.BaseCoverageAnnotator.FileCoverageInfo
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.CoverageLoadingResult
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.FailedCoverageLoadingResult
import com.intellij.coverage.SuccessCoverageLoadingResult
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.rt.coverage.data.LineData
import com.intellij.util.DocumentUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.CidrCoverageSuite
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import com.jetbrains.cidr.execution.coverage.getCidrCoverageLog
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageModel.Segment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

private val LOG = Logger.getInstance(LLVMCoverageRunner::class.java)

class LLVMCoverageRunner : CoverageRunner() {
  override fun getId(): String = ID

  override fun getPresentableName(): String = CidrCoverageBundle.message("llvm.name")

  override fun getDataFileExtension(): String = "json"

  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean = engine is CidrCoverageEngine

  override fun loadCoverageData(
    sessionDataFile: File,
    coverageSuite: CoverageSuite?,
    reporter: CoverageLoadErrorReporter
  ): CoverageLoadingResult {
    // Without a suite-specific environment, a default CidrToolEnvironment supplies both the host
    // path of the data file and toLocalPath for source names.
    val environment = CidrCoverageUtil.getEnvironment(coverageSuite) ?: CidrToolEnvironment()
    val hostMachine = environment.hostMachine
    val model = parseModel(hostMachine.getPath(sessionDataFile.path), coverageSuite?.getProject(), reporter)
    if (model == null) {
      LOG.warn("Could not parse model from file: ${sessionDataFile.path}")
      return FailedCoverageLoadingResult("Could not parse model")
    }
    val projectData = CidrProjectData()
    val summaries = HashMap<String, FileCoverageInfo>()

    for (mapping in model.mappings) {
      for (fileMapping in mapping.fileMappings) {
        val canonicalFilePath = FileUtil.toCanonicalPath(environment.toLocalPath(fileMapping.name))
        val fileData = projectData.getOrCreateClassData(canonicalFilePath)
        // Lines are indexed directly by the segments' line numbers, so the array gets maxLine + 1
        // slots; with no segments it is empty.
        val maxLine = fileMapping.segments.lastOrNull()?.beginLine ?: -1
        val lines = arrayOfNulls<LineData>(maxLine + 1)
        var currentSegment: Segment? = null
        val doc: Document?
        var document: Document? = null
        // A var assigned inside a lambda cannot be smart-cast, so doc keeps the result for the
        // null checks in the loop.
        runReadAction {
          document = VfsUtil.findFile(Path.of(canonicalFilePath), false)?.let { file -> FileDocumentManager.getInstance().getDocument(file) }
        }

        doc = document

        // A missing document is only a warning: lines are still filled, just without the
        // whitespace check.
        if (document == null) {
          val message = "Could not find document for file $canonicalFilePath"
          LOG.warn(message)
          reporter.reportWarning(message)
        }

        // Each segment closes the range opened by the previous counted segment; a segment without
        // a count opens none, so lines up to the following segment get nothing.
        for (nextSegment in fileMapping.segments) {
          if (currentSegment != null) {
            for (lineIdx in currentSegment.beginLine..nextSegment.beginLine) {
              val exists = lines[lineIdx] != null
              val lineData = lines[lineIdx] ?: LineData(lineIdx, null)
              if (doc == null || containsStatementsInRange(currentSegment, lineIdx, nextSegment, doc)) {
                // Counts are 64-bit; values above Int.MAX_VALUE are clamped rather than wrapped.
                val hits = currentSegment.count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                if (exists) {
                  // On a line's second visit a switch keyed 0 is created once, seeded with the
                  // line's earlier hits under column beginColumn - 1 of the current segment; each
                  // such visit then appends beginColumn and its count.
                  var switchData = lineData.getSwitchData(0)
                  if (switchData == null) {
                    val col = currentSegment.beginColumn - 1
                    switchData = lineData.addSwitch(0, intArrayOf(col))
                    switchData.hits[0] = lineData.hits
                    switchData.defaultHits = lineData.hits
                  }
                  switchData.setKeysAndHits(switchData.keys + currentSegment.beginColumn, switchData.hits + hits)
                }
                // The line reports the highest count of any segment covering it.
                lineData.hits = lineData.hits.coerceAtLeast(hits)
                lines[lineIdx] = lineData
              }
            }
          }
          currentSegment = if (nextSegment.hasCount) nextSegment else null
        }
        lines.forEach { it?.fillArrays() }
        fileData.setLines(lines)
        // Line summaries come from llvm-cov's own counts, not from the LineData built above.
        if (fileMapping.summary?.lines != null) {
          val info = FileCoverageInfo()
          info.coveredLineCount = fileMapping.summary.lines.covered
          info.totalLineCount = fileMapping.summary.lines.count
          summaries[canonicalFilePath] = info
        }
        if (fileMapping.summary?.branches != null) {
          val branchCoverageData = projectData.getOrCreateBranchCoverageData(canonicalFilePath)
          branchCoverageData.totalBranches = fileMapping.summary.branches.count
          branchCoverageData.coveredBranches = fileMapping.summary.branches.covered
          if (branchCoverageData.totalBranches == 0 && lines.any { it != null && it.hits > 0 }) {
            // No branches were counted: if any line was hit, report a single covered branch.
            branchCoverageData.totalBranches = 1
            branchCoverageData.coveredBranches = 1
          }
        }
      }
    }

    if (coverageSuite is CidrCoverageSuite) {
      coverageSuite.setSummaries(summaries)
    }
    return SuccessCoverageLoadingResult(projectData)
  }

  // Returns true when the part of 1-based line lineIdx between the two segments' start positions
  // holds any character other than whitespace or ';'. Any line or offset outside the document also
  // gives true, so coverage is kept whenever the text cannot be checked.
  private fun containsStatementsInRange(
    currentSegment: Segment,
    lineIdx: Int,
    nextSegment: Segment,
    document: Document
  ): Boolean {
    if (!DocumentUtil.isValidLine(lineIdx - 1, document)) {
      return true
    }
    if (!DocumentUtil.isValidLine(currentSegment.beginLine - 1, document)
        || !DocumentUtil.isValidLine(nextSegment.beginLine - 1, document)) {
      return true
    }
    // Columns are 1-based too, hence the - 1 when converting to document offsets.
    val currentSegmentStartOffset = document.getLineStartOffset(currentSegment.beginLine - 1) + currentSegment.beginColumn - 1
    val lineBeginOffset = document.getLineStartOffset(lineIdx - 1)
    val lineEndOffset = document.getLineEndOffset(lineIdx - 1)
    val nextSegmentStartOffset = document.getLineStartOffset(nextSegment.beginLine - 1) + nextSegment.beginColumn - 1
    // A line lying wholly inside the segment counts as code without being scanned.
    if (currentSegmentStartOffset <= lineBeginOffset && lineEndOffset < nextSegmentStartOffset) {
      return true
    }
    // Otherwise only the overlap is scanned: for a segment starting at column 10 of this line,
    // from there to the line end or the next segment's start, whichever comes first.
    val startOffset = if (currentSegmentStartOffset > lineBeginOffset) currentSegmentStartOffset else lineBeginOffset
    val endOffset = if (nextSegmentStartOffset < lineEndOffset) nextSegmentStartOffset else lineEndOffset
    if (DocumentUtil.isValidOffset(startOffset, document) && DocumentUtil.isValidOffset(endOffset, document)) {
      var i = startOffset
      var c = 0.toChar()
      while (i in 0..(document.charsSequence.length - 1) && i < endOffset) {
        c = document.charsSequence[i++]
        if (!c.isWhitespace() && c != ';') {
          return true
        }
      }
      return false
    }
    return true
  }

  // Only InvalidModelException becomes a warning and null; other exceptions propagate.
  private fun parseModel(inputPath: Path, project: Project?, reporter: CoverageLoadErrorReporter): LLVMCoverageModel? {
    try {
      return doParseModel(inputPath, project, reporter)
    } catch (e: LLVMCoverageModel.InvalidModelException) {
      getCidrCoverageLog().warn(e)
      reporter.reportWarning("Could not parse model because it is invalid: ${e.message}", e)
      return null
    }
  }

  private fun doParseModel(inputPath: Path, project: Project?, reporter: CoverageLoadErrorReporter): LLVMCoverageModel? {
    // Blocks until the model is built, under a cancellable progress dialog tied to project.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      ThrowableComputable<LLVMCoverageModel?, LLVMCoverageModel.InvalidModelException?> {
        LLVMCoverageModel.Companion.fromFile(
          inputPath,
          reporter
        )
      },
      CidrCoverageBundle.message("coverage.reading.output.data"),
      true,
      project
    )
  }

  companion object {
    const val ID: String = "llvm-cov"
  }
}
