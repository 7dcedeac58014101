/*
 * Checks the sanitizer support. SanitizerOutputConsumer turns AddressSanitizer and
 * UndefinedBehaviorSanitizer text reports into errors of a MemoryProfileTreeDataModel, each with
 * its description lines and stack frames, and a report that arrives in chunks stays one error
 * until close. SanitizersOptionsBuilder sets log_path only when reports go to the tree. The last
 * test runs a real sanitized program. SanitizersConfigurationExtension turns on only once a
 * resolve configuration compiles a source with -fsanitize, it then points ASAN_OPTIONS at a log
 * file, and MemoryProfileFileWatcher feeds that log back into a model. That test is skipped when
 * g++ or the sanitizer runtime is missing.
 */
package com.jetbrains.cidr.cpp.sanitizers

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeFileSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.profiling.MemoryProfileFileWatcher
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class SanitizersTest {
  /**
   * Each test starts the application and opens a plain project on its temporary folder.
   */
  private fun project(dir: Path): Project {
    startApplication(emptyList())
    return (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }

  /**
   * Each report gets its own consumer and is handed over whole. trimIndent removes the raw
   * strings' common indent, so report lines start at column zero while frame lines keep their
   * extra spaces.
   */
  private fun parse(project: Project, workingDirectory: File?, vararg reports: String): MemoryProfileTreeDataModel {
    val model = MemoryProfileTreeDataModel("Sanitizers", project)
    reports.forEach { SanitizerOutputConsumer(model, CidrToolEnvironment(), workingDirectory, project).consume(it.trimIndent()) }
    return model
  }

  @Test
  fun reportsBecomeErrorsWithTheirPartsAndFrames(@TempDir dir: Path) {
    val project = project(dir)
    // /work/build is the working directory against which relative frame paths are resolved.
    val model = parse(project, File("/work/build"), """
      =================================================================
      ==32619==ERROR: AddressSanitizer: heap-buffer-overflow on address 0x602000000018 at pc 0x55b07b5881ca bp 0x7ffd35f66e40 sp 0x7ffd35f66e38
      READ of size 4 at 0x602000000018 thread T0
          #0 0x55b07b5881c9 in main /work/src/a.cpp:7:12
          #1 0x7ff89a845249 in __libc_start_call_main ../sysdeps/nptl/libc_start_call_main.h:58
          #2 0x55b07b5880b0 in _start (/work/build/a+0x10b0)

      0x602000000018 is located 0 bytes to the right of 8-byte region [0x602000000010,0x602000000018)
      allocated by thread T0 here:
          #0 0x7ff89aeb9628 in operator new[](unsigned long) ../../../../src/libsanitizer/asan/asan_new_delete.cpp:98
          #1 0x7ff89a845304 (/lib/x86_64-linux-gnu/libc.so.6+0x29d8f) (BuildId: 4f7b0c955c3d81d7cac1501a2498b69d1d82bfe7)

      SUMMARY: AddressSanitizer: heap-buffer-overflow /work/src/a.cpp:7 in main
      Shadow bytes around the buggy address:
        0x0c047fff7fb0: 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
      ==32619==ABORTING
      """, """
      /work/src/b.cpp:4:12: runtime error: signed integer overflow: 2147483647 + 1 cannot be represented in type 'int'
          #0 0x4011d6 in add(int) /work/src/b.cpp:4
      SUMMARY: UndefinedBehaviorSanitizer: undefined-behavior /work/src/b.cpp:4:12 in
      """)

    // The errors come in the order of the reports: the AddressSanitizer one first, then the
    // UndefinedBehaviorSanitizer one.
    val (overflow, ub) = model.errors
    assertEquals("AddressSanitizer", overflow.kind)
    assertTrue(overflow.message.startsWith("heap-buffer-overflow on address"))
    // Only these three lines become descriptions. The separator, ERROR header, SUMMARY,
    // shadow-byte and ABORTING lines add none.
    assertEquals(listOf("READ of size 4 at 0x602000000018 thread T0",
                        "0x602000000018 is located 0 bytes to the right of 8-byte region [0x602000000010,0x602000000018)",
                        "allocated by thread T0 here:"), overflow.problemDescriptions.map { it.text })
    val read = overflow.problemDescriptions[0].stack.frames
    assertEquals(listOf("main", "__libc_start_call_main", "_start"), read.map { it.function })
    // "/work/src/a.cpp:7:12" is split into directory, file name and line "7", and the column is
    // left out.
    assertEquals(listOf("/work/src", "a.cpp", "7"), listOf(read[0].directory, read[0].file, read[0].line))
    // "../sysdeps/nptl/libc_start_call_main.h" is relative, so its directory is joined to
    // /work/build with the ".." kept as it is.
    assertEquals(File("/work/build/../sysdeps/nptl").path, read[1].directory, "a relative path is taken against the working directory")
    // A frame with no source gives the path in parentheses, without its "+offset", as the module.
    assertEquals("/work/build/a", read[2].module)
    // The location line has no frames under it, so its stack is empty.
    assertTrue(overflow.problemDescriptions[1].stack.isEmpty())
    val allocated = overflow.problemDescriptions[2].stack.frames
    assertEquals("operator new[](unsigned long)", allocated[0].function)
    // A frame with only an address and a module has no function. Its module is the path before
    // "+offset", without the BuildId part.
    assertEquals("/lib/x86_64-linux-gnu/libc.so.6", allocated[1].module)
    assertEquals(null, allocated[1].function)

    assertEquals("UndefinedBehaviorSanitizer", ub.kind)
    assertEquals("signed integer overflow: 2147483647 + 1 cannot be represented in type 'int'", ub.message)
    // The file and line from the runtime error header become a first frame without a function,
    // ahead of frame #0.
    assertEquals(listOf(null, "add(int)"), ub.problemDescriptions.single().stack.frames.map { it.function }, "the place of the error comes first")
    // The tree's root has one child for each error.
    assertEquals(2, model.getChildCount(model.root))
  }

  @Test
  fun aReportHandedOnInTwoChunksStaysOneErrorUntilItsFileEnds(@TempDir dir: Path) {
    val project = project(dir)
    val model = MemoryProfileTreeDataModel("Sanitizers", project)
    // One consumer is kept across both chunks, with no working directory.
    val consumer = SanitizerOutputConsumer(model, CidrToolEnvironment(), null, project)
    consumer.consume("/src/b.cpp:4:12: runtime error: division by zero\n")
    consumer.consume("    #0 0x4011d6 in div(int) /src/b.cpp:4\n")
    // close ends the input, and only then is the buffered report turned into an error that
    // includes the frame from the second chunk.
    consumer.close()

    assertEquals(listOf(null, "div(int)"), model.errors.single().problemDescriptions.single().stack.frames.map { it.function })
  }

  @Test
  fun optionsSendTheReportsToFilesForTheTreeOnly() {
    val flags = mapOf(SanitizersKind.ADDRESS to "detect_leaks=0:log_path=/tmp/mine", SanitizersKind.THREAD to "")
    // When reports are not sent to the tree, the user's flags pass through unchanged, including
    // their own log_path. The empty THREAD entry is dropped, and the path argument is not used.
    assertEquals(mapOf(SanitizersKind.ADDRESS to "detect_leaks=0:log_path=/tmp/mine"), SanitizersOptionsBuilder(flags, false).getOptions("/out/x"))

    val visual = SanitizersOptionsBuilder(flags, true).getOptions("/out/x")
    // When reports are sent to the tree, the given path replaces the user's log_path and the other
    // flags stay.
    assertEquals("detect_leaks=0:log_path=/out/x", visual[SanitizersKind.ADDRESS])
    // An empty flag string becomes just the log_path setting.
    assertEquals("log_path=/out/x", visual[SanitizersKind.THREAD])
    // UNDEFINED_BEHAVIOR is not among the flags but still gets log_path, plus print_stacktrace=1.
    assertEquals("log_path=/out/x:print_stacktrace=1", visual[SanitizersKind.UNDEFINED_BEHAVIOR])
  }

  @Test
  fun sanitizedRunReportsIntoTheWatchedDirectory(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/g++").exists())
    val project = project(dir)
    val source = Files.writeString(dir.resolve("main.cpp"), "int main() {\n  int *p = new int[2];\n  int x = p[2];\n  delete[] p;\n  return x;\n}\n").toFile()
    val build = File(dir.toFile(), "cmake-build-debug").apply { mkdirs() }
    // A Debug CMake configuration whose build and output folders are cmake-build-debug. It knows
    // the one C++ source and produces the executable "app".
    val debug = CMakeConfiguration(0, "Debug", "Debug", build, build, emptyMap(), emptyList(),
                                   mapOf(source to CMakeFileSettings(CLanguageKind.CPP, null, emptyList(), emptyList(), emptyList())),
                                   File(build, "app"), build, CMakeConfiguration.TargetType.EXECUTABLE, null)
    // The target demo, with product "app", holds the Debug configuration, and initTarget links the
    // configuration back to that target.
    CMakeWorkspace.getInstance(project).modelTargets = listOf(CMakeTarget("demo", "app", listOf(debug)).also { debug.initTarget(it) })
    CMakeSettings.getInstance(project).profiles = listOf(CMakeSettings.Profile("Debug"))
    val type = CMakeAppRunConfigurationType()
    val configuration = CMakeAppRunConfiguration(project, type, "app").apply { targetName = "app" }
    // A run configuration for target "app" is made and selected.
    RunManager.getInstance(project).setSelectedConfiguration(RunManager.getInstance(project).createConfiguration(configuration, type))
    val extension = SanitizersConfigurationExtension()
    val environment = CidrToolEnvironment()
    // The workspace does not yet know of any source compiled with -fsanitize, so the extension
    // stays off.
    assertFalse(extension.isEnabledFor(configuration, environment, null), "no sources known to be built with -fsanitize")

    // A resolve configuration "app-Debug" under the "cmake" key compiles the source with g++ and
    // -fsanitize=address. It becomes visible only after preCommit and then commit.
    val model = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("cmake", true)
    val resolveConfiguration = model.addConfiguration("app-Debug", "app")
    resolveConfiguration.getLanguageCompilerSettings(CLanguageKind.CPP).apply {
      setCompiler(GCCCompilerKind, File("/usr/bin/g++"), build)
      setCompilerSwitches(CidrCompilerSwitches(listOf("-g", "-fsanitize=address")))
    }
    resolveConfiguration.addSource(VfsUtilCore.fileToUrl(source), CLanguageKind.CPP)
    model.preCommit()
    model.commit()
    assertTrue(extension.isEnabledFor(configuration, environment, null))

    val process = ProcessBuilder("g++", "-g", "-fsanitize=address", "-o", "app", source.path).directory(build).start()
    // If the build fails, for example because the sanitizer runtime is missing, the rest of the
    // test is skipped instead of failed.
    assumeTrue(process.waitFor() == 0, "no sanitizer runtime")
    val commandLine = GeneralCommandLine(File(build, "app").path)
    // Patching adds ASAN_OPTIONS to the command line's environment, with a log_path chosen by the
    // extension.
    extension.patchCommandLine(configuration, null, environment, commandLine, "CPPAppRunner", ConfigurationExtensionContext())
    // The log path is everything after "log_path=" in ASAN_OPTIONS.
    val logPath = commandLine.environment["ASAN_OPTIONS"]!!.substringAfter("log_path=")
    // The program runs with the patched environment, and the sanitizer's abort gives a nonzero
    // exit code.
    val run = ProcessBuilder(commandLine.exePath).apply { environment().putAll(commandLine.environment) }.start()
    assertTrue(run.waitFor() != 0)

    val errors = MemoryProfileTreeDataModel("Sanitizers", project)
    val disposable = Disposer.newDisposable()
    // The watcher is set on the folder that holds the log file.
    val outputDirectory = LocalFileSystem.getInstance().findFileByIoFile(File(logPath).parentFile)!!
    // The watcher is stopped right away. The check below shows that the report already written to
    // the folder reaches the consumer, which resolves paths against the build folder.
    MemoryProfileFileWatcher(outputDirectory, { SanitizerOutputConsumer(errors, environment, build, project) }, "Sanitizers", project, disposable).stop()
    Disposer.dispose(disposable)
    val error = errors.errors.single()
    assertTrue(error.message.startsWith("heap-buffer-overflow"))
    val main = error.problemDescriptions[0].stack.frames[0]
    assertEquals(listOf("main", source.parent, "main.cpp", "3"), listOf(main.function, main.directory, main.file, main.line))
  }
}
