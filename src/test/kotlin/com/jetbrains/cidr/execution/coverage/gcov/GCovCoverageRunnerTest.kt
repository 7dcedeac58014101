package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.SuccessCoverageLoadingResult
import com.intellij.idea.startApplication
import com.intellij.rt.coverage.data.LineData
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Builds a C program with --coverage, runs it and gcov, and reads gcov's output through the runner. */
class GCovCoverageRunnerTest {
  private val reporter = CoverageLoadErrorReporter { _, _ -> }

  private fun run(dir: Path, vararg command: String) {
    val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true).start()
    process.inputStream.readAllBytes()
    check(process.waitFor() == 0) { command.joinToString(" ") + " failed" }
  }

  @Test
  fun readsLineAndBranchCoverageOfRealGcovOutput(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/gcc").exists() && File("/usr/bin/gcov").exists())
    startApplication(emptyList())
    Files.writeString(dir.resolve("main.c"), """
      |int f(int x) {
      |  if (x > 0)
      |    return 1;
      |  return 2;
      |}
      |int main(void) {
      |  return f(1) + f(2) - 2;
      |}
      |""".trimMargin())
    run(dir, "gcc", "--coverage", "-O0", "-c", dir.resolve("main.c").toString(), "-o", "main.o")
    run(dir, "gcc", "--coverage", "-o", "prog", "main.o")
    run(dir, "./prog")
    run(dir, "gcov", "-a", "-b", "-c", "main.gcda")
    Files.createDirectory(dir.resolve("coverage"))
    Files.move(dir.resolve("main.c.gcov"), dir.resolve("coverage/main.c.gcov"))

    val result = GCovCoverageRunner().loadCoverageData(dir.toFile(), null, reporter)

    val data = (result as SuccessCoverageLoadingResult).projectData as CidrProjectData
    val path = dir.resolve("main.c").toString()
    val lines = data.getClassData(path).lines
    assertEquals(2, (lines[2] as LineData).hits)
    assertEquals(1, (lines[7] as LineData).hits)
    assertEquals(0, (lines[4] as LineData).hits)
    assertNull(lines[5], "a line with only a brace has no code")
    val branches = data.getBranchCoverageData(path)!!
    assertEquals(2, branches.totalBranches)
    assertEquals(1, branches.coveredBranches)
  }

  @Test
  fun parsesCountsBlocksAndSkipsRepeatedInstanceLines() {
    val model = GCovCoverageModel.parse("""
      |        -:    0:Source:src/a.cpp
      |        -:    1:template <class T>
      |        3*:    2:T id(T t) { if (t) return t;
      |        3:    2-block  0
      |branch  0 taken 2 (fallthrough)
      |branch  1 taken 50%
      |    #####:    3:  return 0; }
      |------------------
      |_Z2idIiET_S0_:
      |        3:    2:T id(T t) { if (t) return t;
      |------------------
      |        1:    4:int main() { return id(1); }
      |""".trimMargin().lines(), File("/work"))!!

    assertEquals("/work/src/a.cpp", model.filePath)
    assertEquals(listOf(1, 2, 3, 4), model.lines.map { it.lineIndex })
    assertEquals(listOf(-1, 3, 0, 1), model.lines.map { it.totalHits })
    assertEquals(listOf(2, 2), model.lines[1].blocks.single().branches.map { it.taken })
  }
}
