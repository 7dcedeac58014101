/*
 * Tests the gcov path from raw counts to coverage data. After the program ends,
 * GCovCoverageComposer runs gcov on every data file of a build directory and collects the outputs
 * in a coverage folder. GCovCoverageRunner reads that folder into CidrProjectData, and
 * GCovCoverageModel.parse reads a single gcov text. The end-to-end test compiles and runs a real C
 * program and is skipped when gcc or gcov is absent; the other tests write gcov text by hand.
 * Extensions registered on the application's area tell the composer where the data lies and which
 * gcov command to run for the test configuration.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.SuccessCoverageLoadingResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.rt.coverage.data.LineData
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds a C program with --coverage and runs it; the composer runs gcov on its data and the
 * runner reads gcov's output.
 */
class GCovCoverageRunnerTest {
  /**
   * Ignores every loading warning, for tests that check only the data.
   */
  private val reporter = CoverageLoadErrorReporter { _, _ -> }

  /**
   * Runs a command in dir and fails the test on a non-zero exit; stderr is merged in and read to
   * the end so a full output pipe cannot stall the process before waitFor.
   */
  private fun run(dir: Path, vararg command: String) {
    val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true).start()
    process.inputStream.readAllBytes()
    check(process.waitFor() == 0) { command.joinToString(" ") + " failed" }
  }

  /**
   * Writes text without its '|' margins to name under dir, creating parent directories, and
   * returns the path handed to gcc.
   */
  private fun source(dir: Path, name: String, text: String): String {
    val file = dir.resolve(name)
    Files.createDirectories(file.parent)
    Files.writeString(file, text.trimMargin())
    return file.toString()
  }

  @Test
  fun composerRunsGcovOnEveryDataFileAndRunnerReadsTheResult(@TempDir dir: Path) {
    // Skips rather than fails on machines without gcc and gcov in /usr/bin.
    assumeTrue(File("/usr/bin/gcc").exists() && File("/usr/bin/gcov").exists())
    startApplication(emptyList())
    val build = Files.createDirectories(dir.resolve("build"))
    // main calls f(1), f(2) and g once each, so the x > 1 test in f goes each way once.
    val main = source(dir, "main.c", """
      |int f(int x);
      |int g(void);
      |int main(void) {
      |  return f(1) + f(2) + g() - 3;
      |}
      |""")
    val a = source(dir, "a/util.c", """
      |int f(int x) {
      |  if (x > 1)
      |    return 1;
      |  return 0;
      |}
      |""")
    // A second source also named util.c, in another directory, so two gcov outputs share one base
    // name.
    val b = source(dir, "b/util.c", "int g(void) {\n  return 2;\n}\n")
    Files.createDirectories(build.resolve("a"))
    Files.createDirectories(build.resolve("b"))
    run(build, "gcc", "--coverage", "-c", main, "-o", "main.o")
    run(build, "gcc", "--coverage", "-c", a, "-o", "a/util.o")
    run(build, "gcc", "--coverage", "-c", b, "-o", "b/util.o")
    // Objects keep the a/ and b/ layout under build, so each object's coverage data stays apart
    // from the other's.
    run(build, "gcc", "--coverage", "-o", "prog", "main.o", "a/util.o", "b/util.o")
    // Running the program writes the .gcda counts the composer works on.
    run(build, "./prog")

    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // An anonymous configuration; the extensions below match it by identity.
    val prog = object : RunConfigurationBase<Any>(project, "prog") {}
    val area = ExtensionsAreaImpl.getInstance()
    // Points prog's coverage data at build and reports that it exists; deleting does nothing, so
    // the data survives for the runner.
    area.registerExtension("cidr.coverage.coverageDataFileProvider", object : CidrCoverageDataFileProvider() {
      override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String) = configuration === prog
      override fun getLocalCoverageDataPath(configuration: RunConfiguration) = build.toString()
      override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment) = true
      override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) = Unit
    })
    // Builds gcov commands for prog; -b adds branch data and -c prints branch counts instead of
    // percentages, run in the given working directory.
    area.registerExtension("cidr.coverage.gcovCoverageToolsProvider", object : GCovCoverageToolProvider {
      override fun getToolName(configuration: RunConfiguration) = "gcov"
      override fun isAvailable(configuration: RunConfiguration) = configuration === prog
      override fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment) = GeneralCommandLine("gcov")
      override fun createCommandLine(inputFile: String, workingDirectory: String, configuration: RunConfiguration,
                                     environment: CidrToolEnvironment) =
        GeneralCommandLine("gcov", inputFile, "-b", "-c").withWorkDirectory(workingDirectory)
    })
    // A handler that does nothing, used only to build a ProcessEvent with exit code 0.
    val handler = object : ProcessHandler() {
      override fun destroyProcessImpl() = Unit
      override fun detachProcessImpl() = Unit
      override fun detachIsDefault() = false
      override fun getProcessInput(): OutputStream? = null
    }

    // runBlocking runs the call as a coroutine and returns when it is done, before the outputs are
    // listed.
    runBlocking {
      GCovCoverageComposer().afterProcessTerminated(prog, CidrToolEnvironment(), ProcessEvent(handler, 0), UserDataHolderBase())
    }

    // Three outputs, one per source, with main.c.gcov last in sorted order.
    val outputs = build.resolve("coverage").toFile().list()!!.sorted()
    assertEquals(3, outputs.size)
    assertEquals("main.c.gcov", outputs.last())
    // the two util.c outputs got unique prefixes instead of overwriting each other
    assertEquals(2, outputs.count { it.endsWith("#util.c.gcov") })

    // The runner is given the build directory and reads the .gcov files in its coverage folder.
    val result = GCovCoverageRunner().loadCoverageData(build.toFile(), null, reporter)

    val data = (result as SuccessCoverageLoadingResult).projectData as CidrProjectData
    assertEquals(1, (data.getClassData(main).lines[4] as LineData).hits)
    val lines = data.getClassData(a).lines
    assertEquals(1, (lines[3] as LineData).hits)
    assertEquals(1, (lines[4] as LineData).hits)
    assertNull(lines[5], "a line with only a brace has no code")
    val branches = data.getBranchCoverageData(a)!!
    // The if has two branches, and f(1) and f(2) take one each, so both are covered.
    assertEquals(2 to 2, branches.totalBranches to branches.coveredBranches)
    // g has no branches: a file with a run line counts as one covered branch
    val noBranches = data.getBranchCoverageData(b)!!
    assertEquals(1 to 1, noBranches.totalBranches to noBranches.coveredBranches)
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

    // The Source line's relative path is resolved against /work, the directory passed as the base.
    assertEquals("/work/src/a.cpp", model.filePath)
    assertEquals(listOf(1, 2, 3, 4), model.lines.map { it.lineIndex })
    assertEquals(listOf(-1, 3, 0, 1), model.lines.map { it.totalHits })
    // Both branches of block 0 come out as taken 2, the second from its percentage rather than
    // from a count.
    assertEquals(listOf(2, 2), model.lines[1].blocks.single().branches.map { it.taken })
  }

  @Test
  fun unreadableGcovFilesAreReportedAndSkipped(@TempDir dir: Path) {
    startApplication(emptyList())
    // Collects each reporter message so the warnings can be compared.
    val warnings = mutableListOf<String>()
    val collecting = CoverageLoadErrorReporter { message, _ -> warnings += message }
    val coverage = Files.createDirectories(dir.resolve("coverage"))

    // An empty coverage folder gives one warning naming the folder.
    GCovCoverageRunner().loadCoverageData(dir.toFile(), null, collecting)
    assertEquals(listOf("Could not find any .gcov files in directory: $coverage"), warnings)

    warnings.clear()
    // ok.c.gcov names its source; bad.c.gcov has no Source line.
    Files.writeString(coverage.resolve("ok.c.gcov"), "        -:    0:Source:/src/ok.c\n        1:    1:int x;\n")
    Files.writeString(coverage.resolve("bad.c.gcov"), "        1:    1:int y;\n")

    val data = (GCovCoverageRunner().loadCoverageData(dir.toFile(), null, collecting) as SuccessCoverageLoadingResult).projectData!!

    // The bad file is reported and skipped, while ok.c is still loaded.
    assertEquals(listOf("/src/ok.c"), data.classes.keys.toList())
    assertTrue(warnings.single().startsWith("Failed to parse gcov file: No source file named in"))
  }

  @Test
  fun loadingCancelledByTheUserEndsWithNoData(@TempDir dir: Path) {
    startApplication(emptyList())
    Files.createDirectories(dir.resolve("coverage"))
    // the user presses Cancel on the progress while the warning about the empty folder is shown
    val cancelling = CoverageLoadErrorReporter { _, _ ->
      ProgressManager.getInstance().progressIndicator!!.cancel()
      ProgressManager.checkCanceled()
    }

    // The cancelled load still ends in a success result, with no data in it.
    val data = (GCovCoverageRunner().loadCoverageData(dir.toFile(), null, cancelling) as SuccessCoverageLoadingResult).projectData!!

    assertTrue(data.classes.isEmpty())
  }

  @Test
  fun twoGcovFilesOfOneHeaderKeepTheLinesOfBoth(@TempDir dir: Path) {
    startApplication(emptyList())
    val coverage = Files.createDirectories(dir.resolve("coverage"))
    Files.writeString(coverage.resolve("a#h.h.gcov"), "        -:    0:Source:/src/h.h\n        1:    1:int x;\n")
    Files.writeString(coverage.resolve("b#h.h.gcov"), "        -:    0:Source:/src/h.h\n        2:    3:int y;\n")

    val data = (GCovCoverageRunner().loadCoverageData(dir.toFile(), null, reporter) as SuccessCoverageLoadingResult).projectData!!

    // Both lines are kept, so the second file is merged into the header's data rather than
    // replacing it.
    assertEquals(listOf(1, 2), data.getClassData("/src/h.h").lines.filterNotNull().map { (it as LineData).hits })
  }
}
