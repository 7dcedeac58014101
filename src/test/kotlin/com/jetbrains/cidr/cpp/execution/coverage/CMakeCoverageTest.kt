/*
 * Tests CMake coverage on a project opened in a started application. The application helper fills
 * the CMake workspace, profiles and resolve model with one app target built by a compiler of the
 * given kind, then selects a run configuration for it. The tests ask the engine, tool provider and
 * utility whether coverage applies, and drive the composer runner's before and after hooks around
 * a real run. They also fix a missing coverage build through a new profile and reload events, and
 * run whole coverage sessions, reading the verdict from printed output.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageExecutor
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.rt.coverage.data.LineData
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeFileSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.execution.coverage.CidrCoverageSuite
import com.jetbrains.cidr.execution.coverage.CidrProjectData
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.writeText

/**
 * A CMake application built by g++ with --coverage: the CMake engine takes the configuration, the
 * composer runner clears old data, runs gcov on the new data through the CMake tool provider, and
 * the CMake runner loads what gcov wrote.
 */
class CMakeCoverageTest {
  /**
   * A process handler with no real process; terminate fires the termination notification with the
   * given exit code.
   */
  private class Handler : ProcessHandler() {
    override fun destroyProcessImpl() = Unit
    override fun detachProcessImpl() = Unit
    override fun detachIsDefault() = false
    override fun getProcessInput(): OutputStream? = null
    fun terminate(exitCode: Int) = notifyProcessTerminated(exitCode)
  }

  private fun run(dir: File, vararg command: String) {
    // Error output is merged into standard output and read fully before waiting, so the process is
    // not held by a full pipe; a nonzero exit fails with the command text.
    val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
    process.inputStream.readAllBytes()
    check(process.waitFor() == 0) { command.joinToString(" ") + " failed" }
  }

  /** A CMake project whose one executable "app" is built from main.cpp into cmake-build-debug by the compiler of the kind. */
  private fun application(project: Project, dir: File, source: File, kind: OCCompilerKind): CMakeAppRunConfiguration {
    val build = File(dir, "cmake-build-debug").apply { mkdirs() }
    // A Debug configuration whose build and output directories are both build, with the source as
    // C++ and the app file in build as its product.
    val debug = CMakeConfiguration(0, "Debug", "Debug", build, build, emptyMap(), emptyList(),
                                   mapOf(source to CMakeFileSettings(CLanguageKind.CPP, null, emptyList(), emptyList(), emptyList())),
                                   File(build, "app"), build, CMakeConfiguration.TargetType.EXECUTABLE, null)
    // initTarget links the configuration to the new target before the list is assigned to the
    // workspace.
    CMakeWorkspace.getInstance(project).modelTargets = listOf(CMakeTarget("demo", "app", listOf(debug)).also { debug.initTarget(it) })
    CMakeSettings.getInstance(project).profiles = listOf(CMakeSettings.Profile("Debug"))
    // The resolve model gets a configuration for app with the given compiler kind at the g++ path;
    // preCommit comes before commit.
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("cmake", true)
    val resolveConfiguration = model.addConfiguration("app-Debug", "app")
    resolveConfiguration.getLanguageCompilerSettings(CLanguageKind.CPP).setCompiler(kind, File("/usr/bin/g++"), build)
    resolveConfiguration.addSource(VfsUtilCore.fileToUrl(source), CLanguageKind.CPP)
    model.preCommit()
    model.commit()

    val type = CMakeAppRunConfigurationType()
    val configuration = CMakeAppRunConfiguration(project, type, "app").apply { targetName = "app" }
    // The configuration is registered in RunManager and made the selected one.
    RunManager.getInstance(project).setSelectedConfiguration(RunManager.getInstance(project).createConfiguration(configuration, type))
    return configuration
  }

  @Test
  fun gcovRunOfACMakeApplicationIsComposedAndLoaded(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/g++").exists() && File("/usr/bin/gcov").exists())
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("main.cpp"), """
      |int twice(int x) {
      |  if (x > 0)
      |    return 2 * x;
      |  return 0;
      |}
      |int main() {
      |  return twice(1) - 2;
      |}
      |""".trimMargin()).toFile()
    val configuration = application(project, dir.toFile(), source, GCCCompilerKind)
    val build = File(dir.toFile(), "cmake-build-debug")
    assertInstanceOf(CMakeCoverageEngine::class.java, CidrCoverageEngine.getApplicableEngine(configuration))

    // The app is built by hand with --coverage into the build directory, which the configuration
    // names as its output.
    run(build, "g++", "--coverage", "-o", "app", source.path)
    val stale = File(build, "old.gcda").apply { writeText("") }
    val environment = CidrToolEnvironment()
    val context = ConfigurationExtensionContext()
    val runner = CMakeCoverageComposerRunner()
    val commandLine = GeneralCommandLine(File(build, "app").path)
    // Before the run, the composer runner deletes the stale .gcda file and sets the profile
    // variable on the command line.
    runner.beforeProcessExecution(configuration, environment, commandLine, context)
    assertFalse(stale.exists(), "data of an earlier run is deleted before the run")
    // the llvm-cov composer asks for a raw profile beside the executable
    assertEquals(File(build, "app.profraw").path, commandLine.environment["LLVM_PROFILE_FILE"])

    run(build, "./app")
    val handler = Handler()
    // The runner gets the handler after the app has run; the gcov output is checked only once the
    // thread reporting termination has ended.
    runner.afterProcessTerminated(configuration, handler, environment, null, context)
    // a process handler tells of the end from its own thread
    thread { handler.terminate(0) }.join()

    // gcov writes its .gcov files into a coverage directory under the build directory.
    assertTrue(File(build, "coverage").list()!!.any { it.endsWith("main.cpp.gcov") })
    val suite = CidrCoverageSuite(CMakeCoverageEngine()).apply { setConfiguration(configuration) }
    // Loading reads that output for the suite of this engine and configuration; lines are indexed
    // by source line number.
    val data = CMakeCoverageRunner().loadCoverageData(build, suite) as CidrProjectData
    val lines = data.getClassData(source.path).lines
    assertEquals(1, (lines[3] as LineData).hits)
    assertEquals(0, (lines[4] as LineData).hits, "the branch not taken")
  }

  @Test
  fun engineTakesOnlyCMakeApplicationsOfKnownCompilers(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("main.cpp"), "int main() { return 0; }\n").toFile()
    val clang = application(project, dir.toFile(), source, ClangCompilerKind)
    // Compiler settings of the clang kind also qualify for coverage.
    assertTrue(CMakeCoverageUtil.isCoverageApplicableTo(clang))
    assertEquals("llvm-cov", CMakeGCovCoverageToolProvider().getToolName(clang), "clang builds are read by llvm-cov in its gcov mode")

    // Pointing the configuration at a target outside the model makes both lookups fail.
    clang.targetName = "missing"
    assertNull(CMakeCoverageUtil.getCompilerSettings(clang), "a target not in the model resolves nothing")
    assertFalse(CMakeCoverageUtil.isCoverageApplicableTo(clang))
  }
  @Test
  fun missingCoverageIsFixedByAProfileWithTheCoverageOptions(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("main.cpp"), "int main() { return 0; }\n").toFile()
    val configuration = application(project, dir.toFile(), source, GCCCompilerKind)
    val settings = CMakeSettings.getInstance(project)
    // The only profile now carries a generator option and a C++ flags define without coverage.
    settings.profiles = listOf(CMakeSettings.Profile("Debug", generationOptions = "-G Ninja -DCMAKE_CXX_FLAGS=-Wall"))
    assertInstanceOf(CMakeCoverageErrorProcessor::class.java, CidrCoverageErrorProcessor.getInstance(configuration))

    val installer = CMakeCoverageBuildOptionsInstallerFactory().getInstaller(configuration)!!
    assertTrue(installer.canInstall(configuration, project))
    var installed = false
    // install returns true at once, but its callback runs only after a reload that starts
    // afterwards.
    assertTrue(installer.install({ installed = true }, configuration, project))
    val coverage = settings.profiles.last()
    assertEquals("Debug-coverage", coverage.name)
    // The new profile copies the options: the existing CMAKE_CXX_FLAGS value -Wall gains
    // --coverage and is quoted since it now holds a space, and a CMAKE_C_FLAGS define with
    // --coverage is appended because none was given.
    assertEquals("-G Ninja \"-DCMAKE_CXX_FLAGS=-Wall --coverage\" -DCMAKE_C_FLAGS=--coverage", coverage.generationOptions)
    assertNull(coverage.generationDir, "the copy gets a build directory of its own")

    val events = project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC)
    val workspace = CMakeWorkspace.getInstance(project)
    val build = File(dir.toFile(), "cmake-build-debug-coverage")
    // The reload result is simulated by adding a configuration for the new profile, with its own
    // build directory, to the app target.
    val withCoverage = CMakeConfiguration("Debug-coverage", "Debug", build, File(build, "app"), build, CMakeConfiguration.TargetType.EXECUTABLE)
    workspace.modelTargets = listOf(CMakeTarget("demo", "app", workspace.modelTargets.single().buildConfigurations + withCoverage)
                                      .also { withCoverage.initTarget(it) })
    events.reloadingFinished(false)
    assertFalse(installed, "a reload that ends before one starts is not the one with the new profile")
    // A reload that starts after install and then finishes runs the callback and makes the
    // coverage profile the active target.
    events.reloadingStarted()
    events.reloadingFinished(false)
    assertTrue(installed)
    assertEquals("Debug-coverage", ExecutionTargetManager.getActiveTarget(project).displayName)
    assertFalse(installer.canInstall(configuration, project), "the active profile has the coverage options already")
  }

  @Test
  fun aCoverageRunShowsEachFileWithItsLinesCovered(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/gcc").exists() && File("/usr/bin/gcov").exists())
    // Compile and link options both carry --coverage, so the run produces data; main returns
    // used() - 1, which is 0.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_compile_options(--coverage)\n" +
                                            "add_link_options(--coverage)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int used(void) {\n  return 1;\n}\nint unused(void) {\n  return 2;\n}\nint main(void) {\n  return used() - 1;\n}\n")
    startApplication(emptyList())
    val project = openProject(dir)

    val printed = printedBy { assertEquals(0, runConfiguration(project, "app", CoverageExecutor.EXECUTOR_ID)) }
    // the function never called keeps its two lines uncovered
    assertTrue(printed.contains("Coverage of $dir/main.c: 4 of 6 lines covered"), printed)
  }

  @Test
  fun aCoverageRunOfAProgramBuiltWithoutCoverageShowsTheBalloonWithTheFix(@TempDir dir: Path) {
    // Here no coverage options are set, so the program exits 0 but leaves no coverage data.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) {\n  return 0;\n}\n")
    startApplication(emptyList())
    val project = openProject(dir)

    val printed = printedBy { assertEquals(0, runConfiguration(project, "app", CoverageExecutor.EXECUTOR_ID)) }
    assertTrue(printed.contains("Balloon over the Coverage tool window: Coverage data was not found"), printed)
  }
}
