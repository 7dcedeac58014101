package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The coverage of one source file as a .gcov text file gives it: for each line the hits (-1 for a
 * line without code), and, when gcov was asked for them, the line's blocks and their branches.
 */
class GCovCoverageModel(val filePath: String, val lines: List<GCovLineModel>) {
  class GCovBranchModel(val taken: Int)

  class GCovBlockModel(val hits: Int) {
    val branches: MutableList<GCovBranchModel> = ArrayList()
  }

  class GCovLineModel(val lineIndex: Int, val totalHits: Int) {
    val blocks: MutableList<GCovBlockModel> = ArrayList()
  }

  class InvalidGCovFileException(message: String) : Exception(message)

  companion object {
    private val LINE_RECORD = Regex("""^\s*([^:]+):\s*(\d+):(.*)$""")
    private val BLOCK_RECORD = Regex("""^\s*([^:]+):\s*(\d+)-block\s+\d+""")
    private val BRANCH_RECORD = Regex("""^branch\s+\d+\s+(?:taken\s+(\d+)(%?)|never executed)""")

    /**
     * Reads a .gcov file. A relative source path is taken relative to the working directory gcov
     * ran in, when it is known.
     */
    fun loadFrom(gcovFile: Path,
                 workingDirectory: File?,
                 project: Project?,
                 environment: CidrToolEnvironment,
                 reporter: CoverageLoadErrorReporter): GCovCoverageModel {
      val text = Files.readAllLines(gcovFile)
      val model = parse(text, workingDirectory)
                  ?: throw InvalidGCovFileException("No source file named in $gcovFile")
      return GCovCoverageModel(FileUtil.toCanonicalPath(environment.toLocalPath(model.filePath)), model.lines)
    }

    /**
     * Parses the lines of a .gcov file; null when they name no source file.
     */
    fun parse(text: List<String>, baseDirectory: File?): GCovCoverageModel? {
      var source: String? = null
      val lines = ArrayList<GCovLineModel>()
      // Function instance sections (of templates) repeat lines already counted; they are skipped
      // until a line beyond the last one read appears.
      var skipping = false
      var current: GCovLineModel? = null
      for (line in text) {
        val block = BLOCK_RECORD.find(line)
        if (block != null) {
          if (!skipping && current != null) current.blocks.add(GCovBlockModel(parseHits(block.groupValues[1])))
          continue
        }
        val branch = BRANCH_RECORD.find(line)
        if (branch != null) {
          if (skipping || current == null) continue
          val blocks = current.blocks
          if (blocks.isEmpty()) blocks.add(GCovBlockModel(current.totalHits.coerceAtLeast(0)))
          val hits = blocks.last().hits
          val value = branch.groupValues[1]
          val taken = when {
            value.isEmpty() -> 0
            // Without --branch-counts gcov prints the share of block executions instead of a count.
            branch.groupValues[2] == "%" -> Math.round(value.toLong() * hits / 100.0).toInt()
            else -> value.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
          }
          blocks.last().branches.add(GCovBranchModel(taken))
          continue
        }
        val record = LINE_RECORD.find(line) ?: continue
        val lineIndex = record.groupValues[2].toInt()
        if (lineIndex == 0) {
          val content = record.groupValues[3]
          if (content.startsWith("Source:")) source = content.removePrefix("Source:")
          continue
        }
        val last = lines.lastOrNull()
        if (last != null && lineIndex <= last.lineIndex) {
          skipping = true
          continue
        }
        skipping = false
        current = GCovLineModel(lineIndex, parseHits(record.groupValues[1]))
        lines.add(current)
      }
      val sourcePath = source ?: return null
      val sourceFile = File(sourcePath)
      val path = if (sourceFile.isAbsolute || baseDirectory == null) sourcePath else File(baseDirectory, sourcePath).path
      return GCovCoverageModel(path, lines)
    }

    /**
     * "-" is a line without code, "#####" and "=====" a line never run; a count may carry a "*"
     * for blocks of it that were not run.
     */
    private fun parseHits(count: String): Int {
      val value = count.trim().removeSuffix("*")
      return when {
        value == "-" -> -1
        value.startsWith("#") || value.startsWith("=") -> 0
        else -> value.toLongOrNull()?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0
      }
    }
  }
}
