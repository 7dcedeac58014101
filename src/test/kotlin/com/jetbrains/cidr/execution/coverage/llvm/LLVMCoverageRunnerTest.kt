/*
 * Checks the llvm-cov side of coverage. LLVMCoverageRunner reads a JSON export into
 * CidrProjectData, taking line hits from segments and branch counts from each file's summary, and
 * fails on an export of another type. Before a run, LLVMCoverageComposer sets LLVM_PROFILE_FILE
 * and __XPC_LLVM_PROFILE_FILE to a .profraw named after the configuration, beside the coverage
 * data. It also deletes any such file already there and records the executable in the run's
 * context. warnings gathers every reporter message, and an application is started before each
 * test.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.coverage.CoverageLoadErrorReporter
import com.intellij.coverage.FailedCoverageLoadingResult
import com.intellij.coverage.SuccessCoverageLoadingResult
import com.intellij.idea.startApplication
import com.intellij.rt.coverage.data.LineData
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Reads an llvm-cov export the test writes, against a source file the test writes. */
class LLVMCoverageRunnerTest {
  /**
   * Shared by the reporter below; the type test expects exactly one message in it.
   */
  private val warnings = mutableListOf<String>()
  private val reporter = CoverageLoadErrorReporter { message, _ -> warnings += message }

  @BeforeEach
  fun start() {
    startApplication(emptyList())
  }

  @Test
  fun segmentsGiveLineHitsAndSummaryGivesBranches(@TempDir dir: Path) {
    val source = dir.resolve("main.c")
    Files.writeString(source, "int main() {\n  int x = 1;\n  if (x)\n    return 0;\n  }\n")
    val export = dir.resolve("out.json")
    Files.writeString(export, """
      {"type": "llvm.coverage.json.export", "version": "2.0.1", "data": [{"files": [{
        "filename": "$source",
        "segments": [[1, 12, 5, true, true], [5, 3, 0, false, false]],
        "summary": {"lines": {"count": 4, "covered": 4}, "branches": {"count": 2, "covered": 1}}
      }]}]}
    """.trimIndent())

    val result = LLVMCoverageRunner().loadCoverageData(export.toFile(), null, reporter)

    val data = (result as SuccessCoverageLoadingResult).projectData as CidrProjectData
    val lines = data.getClassData(source.toString()).lines
    assertEquals(listOf(5, 5, 5, 5), (1..4).map { (lines[it] as LineData).hits })
    assertNull(lines[5], "the segment covers only the blanks before the brace")
    val branches = data.getBranchCoverageData(source.toString())!!
    // Branches come from the summary, 2 total and 1 covered, not from the segments.
    assertEquals(2 to 1, branches.totalBranches to branches.coveredBranches)
  }

  @Test
  fun exportOfAnotherTypeFails(@TempDir dir: Path) {
    val export = dir.resolve("out.json")
    // A well-formed export whose type field names another kind of data.
    Files.writeString(export, """{"type": "other", "version": "2.0.1", "data": []}""")

    val result = LLVMCoverageRunner().loadCoverageData(export.toFile(), null, reporter)

    assertTrue(result is FailedCoverageLoadingResult)
    // The failure is also reported through the reporter, with a message about the type.
    assertTrue(warnings.single().contains("Invalid type"))
  }

  @Test
  fun composerPointsTheProgramAtARawProfileBesideTheCoverageData(@TempDir dir: Path) {
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val app = object : RunConfigurationBase<Any>(project, "App") {}
    // App's coverage data path is dir/out.json and is reported as not yet existing.
    ExtensionsAreaImpl.getInstance().registerExtension("cidr.coverage.coverageDataFileProvider", object : CidrCoverageDataFileProvider() {
      override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String) = configuration === app
      override fun getLocalCoverageDataPath(configuration: RunConfiguration) = dir.resolve("out.json").toString()
      override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment) = false
      override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) = Unit
    })
    // A raw profile named after the configuration, App.profraw, in the directory of the data path;
    // its content does not matter.
    val stale = Files.writeString(dir.resolve("App.profraw"), "old")
    val cmdLine = GeneralCommandLine("/bin/app", "--flag")
    val context = UserDataHolderBase()

    // beforeProcessExecution changes cmdLine's environment and the context in place.
    runBlocking { LLVMCoverageComposer().beforeProcessExecution(app, CidrToolEnvironment(), cmdLine, context) }

    assertEquals(stale.toString(), cmdLine.environment["LLVM_PROFILE_FILE"])
    assertEquals(stale.toString(), cmdLine.environment["__XPC_LLVM_PROFILE_FILE"])
    assertFalse(Files.exists(stale), "a raw profile left from an earlier run is removed")
    // Only the executable path is recorded, not its arguments.
    assertEquals(listOf("/bin/app"), context.getUserData(LLVMCoverageComposer.EXECUTABLES_KEY))
  }
}
