package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil
import com.intellij.idea.editorOf
import com.intellij.idea.languageExtensions
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.runHighlightingPasses
import com.intellij.idea.startApplication
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.documentation.ClangDocumentationTarget
import com.jetbrains.cidr.lang.daemon.clang.clangd.documentation.ClangDocumentationTargetProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotator
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord

/**
 * The clangd service on the stand-in of the IDE's own clangd build, where the IDE home holds it
 * (stubs/home/bin/clang/linux/x64/clangd, no CLANGD_PATH), which hands the work on to the machine's clangd, started as the
 * project opens: the compile command is the CMake model's.
 */
class IdeModeClangdTest {
  /**
   * JUnit fills dir with a fresh temporary directory for each test, and the shared sources go
   * under its src folder.
   */
  @TempDir
  lateinit var dir: Path
  private lateinit var service: ClangdLanguageService

  /**
   * Writes name under dir/src, creating the folder if needed, and fetches it through
   * refreshAndFind so the VFS sees the new file at once.
   */
  private fun file(name: String, text: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(Files.createDirectories(dir.resolve("src")).resolve(name), text))!!

  private lateinit var pointH: VirtualFile
  private lateinit var mainCpp: VirtualFile
  private lateinit var cleanCpp: VirtualFile
  /**
   * Holds the idea.home.path in force before the test, so stop() can put it back, or clear it if
   * there was none.
   */
  private val home: String? = System.getProperty("idea.home.path")

  /**
   * Writes the CMake project and its three sources into dir whatever open is. It clears
   * CLANGD_PATH and points the IDE home at stubs/home, so the clangd under the home is the one
   * used. Only then does it open open, which defaults to dir.
   */
  private fun startService(open: Path = dir): Project {
    startApplication(emptyList())
    // FLAG is defined for the target; clean.cpp stops with #error when FLAG is missing.
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nset(CMAKE_CXX_STANDARD 17)\n" +
                                                     "add_executable(p src/main.cpp src/point.cpp src/clean.cpp)\ntarget_compile_definitions(p PRIVATE FLAG)\n")
    pointH = file("point.h", "#pragma once\n\n/// Distance of (x, y) from the origin.\ndouble distance(double x, double y);\n")
    file("point.cpp", "#include \"point.h\"\n\ndouble distance(double x, double y) { return x * x + y * y; }\n")
    // main.cpp holds what the tests look for: an undeclared call, a 0 given to a pointer for the
    // nullptr check, the call distance(3, 4) for navigation and hints, and answer for
    // documentation.
    mainCpp = file("main.cpp", "#include <map>\n#include \"point.h\"\n\nconstexpr int answer = 6 * 7;\n\nint main() {\n  double d = distance(3, 4);\n  int *p = 0;\n  undeclared(d);\n}\n")
    cleanCpp = file("clean.cpp", "#include <cstdio>\n#include <string>\n#include <vector>\n#include <iostream>\n#ifndef FLAG\n#error FLAG\n#endif\n")
    System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    val project = openProject(open)
    // The cast fails if the provider set up a language service other than clangd's.
    service = ClangLanguageServiceProvider.getLanguageService(project) as ClangdLanguageService
    return project
  }

  /** Opens the file in the editor and runs the daemon's highlighting passes there, as the host does; the errors they show. */
  private fun open(project: Project, file: VirtualFile): List<String> {
    FileEditorManager.getInstance(project).openFile(file, true)
    // the daemon's passes run once the editor's open was sent
    service.getLastClangFile(file)!!.operationState.get(30, TimeUnit.SECONDS)
    val psiFile = ReadAction.compute<PsiFile, Throwable> { PsiManager.getInstance(project).findFile(file) }
    // Only ERROR-severity highlights are kept, and a missing description becomes an empty string.
    return runHighlightingPasses(project, psiFile, editorOf(project, file)!!).filter { it.severity == HighlightSeverity.ERROR }.map { it.description.orEmpty() }
  }

  @AfterEach
  fun stop() {
    service.stop().get(30, TimeUnit.SECONDS)
    // The home property is restored, or cleared if it was unset, so later tests in the same JVM
    // see what was there before.
    if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
  }

  @Test
  fun openingMainCppStartsASessionOfTheStandInOnTheMachinesClangd() {
    val project = startService()
    open(project, mainCpp)
    // The server's process ID is looked up in the OS, and its command line must name IdeModeClangd
    // and carry -clion-mode.
    val command = ProcessHandle.of(service.serverPid.toLong()).get().info().commandLine().get()
    assertTrue(command.contains("IdeModeClangd") && command.contains("-clion-mode"), command)
  }

  @Test
  fun theUndeclaredCallIsAnErrorAndACleanFileHasNoDiagnostics() {
    val project = startService()
    // the system header is found on the search paths the compiler reports
    val errors = open(project, mainCpp)
    // There must be exactly one error, the unknown call; the 0 given to a pointer and the includes
    // add no error.
    assertTrue(errors.single().contains("undeclared identifier 'undeclared'"), errors.toString())
    // the standard headers with clang's own predefined macros, and the target's macro
    assertEquals(emptyList<String>(), open(project, cleanCpp))
  }

  @Test
  fun bothOfTwoFilesOpenedOneAfterTheOtherGetTheirDiagnostics() {
    val project = startService()
    // as the start opens them: the daemon's passes run as soon as each editor is open
    for (file in listOf(cleanCpp, mainCpp)) performAction("ClangdDumpServerState", project, file.path)
    // The highlights are read from mainCpp's document after both files went through, so mainCpp's
    // diagnostics must survive cleanCpp having been opened first.
    val errors = UpdateHighlightersUtil.getAllHighlights(editorOf(project, mainCpp)!!.document).filter { it.severity == HighlightSeverity.ERROR }
    assertTrue(errors.single().description.orEmpty().contains("undeclared identifier 'undeclared'"), errors.toString())
  }

  @Test
  fun aCompilationDatabaseProjectSelectsNoConfigurationAndItsFilesGetTheirDiagnostics() {
    val db = Files.createDirectories(dir.resolve("db"))
    // Each entry is a cc -c command run from db for one of the two C files, for example
    // {"directory": db, "command": "cc -c bad.c", "file": "bad.c"}.
    Files.writeString(db.resolve("compile_commands.json"), "[" + listOf("bad.c", "clean.c").joinToString { "{\"directory\": \"$db\", \"command\": \"cc -c $it\", \"file\": \"$it\"}" } + "]")
    // bad.c returns an undeclared name with no semicolon after it, so two errors are expected;
    // clean.c should have none.
    val (bad, clean) = listOf("bad.c" to "int f(void) {\n  return undeclared_count\n}\n", "clean.c" to "int g(void) {\n  return 1;\n}\n").map { (name, text) ->
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(db.resolve(name), text))!!
    }
    // The project is opened on the db folder itself, next to compile_commands.json.
    val project = startService(db)
    val errors = open(project, bad)
    assertTrue(errors.size == 2 && errors.any { it.contains("undeclared identifier 'undeclared_count'") } && errors.any { it.startsWith("Expected ';'") }, errors.toString())
    assertEquals(emptyList<String>(), open(project, clean))
  }

  @Test
  fun aLoneFileFindsTheStandardHeadersWithTheToolchainsCompiler() {
    // A single source outside any build, and it is the path that the project is opened on.
    val greet = Files.writeString(Files.createDirectories(dir.resolve("lone")).resolve("greet.cpp"), "#include <cstdio>\nint main() { std::printf(\"hi\\n\"); }\n")
    val project = startService(greet)
    // the file's resolve configuration is made once the symbols are built
    while (OCWorkspace.getInstance(project).configurations.isEmpty()) Thread.sleep(20)
    assertEquals(emptyList<String>(), open(project, LocalFileSystem.getInstance().findFileByNioFile(greet)!!))
  }

  @Test
  fun aHeaderOfACProjectIsReadAsCWithTheSettingsOfTheSourceIncludingIt() {
    // The headers go into c/inc, and resolveSibling puts CMakeLists.txt and main.c into its parent
    // c.
    val c = Files.createDirectories(dir.resolve("c/inc"))
    Files.writeString(c.resolveSibling("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(c C)\nset(CMAKE_C_STANDARD 99)\n" +
                                                          "add_executable(c main.c)\ntarget_include_directories(c PRIVATE inc)\n")
    // main.c includes both headers, so each one is read with main.c's settings: C99 and the inc
    // include directory.
    Files.writeString(c.resolveSibling("main.c"), "#include \"clean.h\"\n#include \"bad.h\"\nint main(void) { return 0; }\n")
    val (clean, bad) = listOf("clean.h" to "#include <stdio.h>\nstatic inline void say(void) { printf(\"hi\\n\"); }\n",
                              "bad.h" to "static int bad(void) { int *p = new int; return undeclared(*p); }\n").map { (name, text) ->
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(c.resolve(name), text))!!
    }
    // c.parent is the c folder, which holds CMakeLists.txt.
    val project = startService(c.parent)
    // the system header is found with the C compiler's paths and the target's -I
    assertEquals(emptyList<String>(), open(project, clean))
    // C knows no `new`, and C99 no implicit declaration
    val errors = open(project, bad)
    assertTrue(errors.any { it.contains("undeclared identifier 'new'") } && errors.any { it.contains("'undeclared'") && it.contains("C99") }, errors.toString())
  }

  @Test
  fun aProjectInAFolderWithASpaceGetsItsErrorsWhereTheyAreAndNoneInACleanFile() {
    // The project folder's path contains a space, in "sp ace".
    val p = Files.createDirectories(dir.resolve("sp ace/p"))
    Files.writeString(p.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(p main.c clean.c)\n")
    val (main, clean) = listOf("main.c" to "int x = undeclared_name;\nint main(void) { return x; }\n", "clean.c" to "int clean(void) { return 0; }\n").map { (name, text) ->
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(p.resolve(name), text))!!
    }
    val project = startService(p)
    open(project, main)
    val errors = UpdateHighlightersUtil.getAllHighlights(editorOf(project, main)!!.document).filter { it.severity == HighlightSeverity.ERROR }
    // The error must start at offset 8, where undeclared_name begins after "int x = ".
    assertEquals(listOf("Use of undeclared identifier 'undeclared_name'" to 8), errors.map { it.description to it.startOffset })
    assertEquals(emptyList<String>(), open(project, clean))
  }

  @Test
  fun theFindingsOfClangTidyThatClangdRunsAreTheFilesHighlights() {
    // The .clang-tidy file in the project root turns off every check except modernize-use-nullptr.
    Files.writeString(dir.resolve(".clang-tidy"), "Checks: '-*,modernize-use-nullptr'\n")
    val project = startService()
    open(project, mainCpp)
    val psiFile = ReadAction.compute<PsiFile, Throwable> { PsiManager.getInstance(project).findFile(mainCpp) }
    // Exactly one ClangTidyAnnotator must be registered among the external annotators for the
    // file's language.
    val annotator = languageExtensions("com.intellij.externalAnnotator", psiFile).map { it.second }.filterIsInstance<ClangTidyAnnotator>().single()
    val result = annotator.doAnnotate(annotator.collectInformation(psiFile, editorOf(project, mainCpp)!!, false))!!
    // The only finding must sit at the 0 of "int *p = 0;", which is the first "0;" in the text.
    assertEquals(listOf("modernize-use-nullptr" to String(mainCpp.contentsToByteArray()).indexOf("0;")),
                 result.diagnostics.map { it.diagnosticName to it.fileOffset })
  }

  @Test
  fun goToDeclarationOfACallLandsInTheHeaderAndFindsNothingForAnUndeclaredName() {
    val project = startService()
    open(project, mainCpp)
    val text = String(mainCpp.contentsToByteArray())
    // The offset where distance( starts must lead to the declaration in point.h, not to the
    // definition in point.cpp.
    val declaration = service.gotoDefinition(mainCpp, text.indexOf("distance(")).get(30, TimeUnit.SECONDS)
    assertEquals(listOf(pointH.path to "distance"), declaration.map { it.startLoc.path to it.name })
    // For an undeclared name the result is null, not an empty list.
    assertEquals(null, service.gotoDefinition(mainCpp, text.indexOf("undeclared(")).get(30, TimeUnit.SECONDS))
  }

  @Test
  fun parameterHintsAreLeftOutWhileNameHintsAreDisabled() {
    val project = startService()
    open(project, mainCpp)
    val types = ClionClangTypehintConfigParams(true, true, true, true, true)
    // Requests hints with the given name settings and completes data from the callback's result,
    // waiting up to 30 seconds. It returns the labels of the parameter hints.
    val hints = { names: ClionClangNamehintConfigParams ->
      val data = CompletableFuture<ClangdInlayHintData>()
      service.getInlayHints(mainCpp, names, types) { data.complete(it.waitForResult(30_000)?.get() as ClangdInlayHintData?) }
      data.get(30, TimeUnit.SECONDS).parameterHints.values.map { it.label }
    }
    // distance(3, 4) gets its parameters' names, and none once name hints are off
    assertEquals(2, hints(ClionClangNamehintConfigParams(true, true, true, true, true)).size)
    // Turning off only the first name setting leaves no parameter hint at all.
    assertEquals(emptyList<String>(), hints(ClionClangNamehintConfigParams(false, true, true, true, true)))
  }

  @Test
  fun documentationShowsWhatClangdTellsOfTheDeclaration() {
    val project = startService()
    open(project, mainCpp)
    val text = String(mainCpp.contentsToByteArray())
    // A proxy PsiFile that answers getVirtualFile with mainCpp and returns null for everything
    // else.
    val psiFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      if (m.name == "getVirtualFile") mainCpp else null
    }
    // A proxy element that gives the provider the project, the file and the offset of answer; any
    // other method returns null.
    val element = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCElement::class.java)) { _, m, _ ->
      when (m.name) {
        "getProject" -> project
        "getContainingFile" -> psiFile
        "getTextOffset" -> text.indexOf("answer")
        else -> null
      }
    } as OCElement
    val target = ClangDocumentationTargetProvider().documentationTarget(element, null) as ClangDocumentationTarget
    val html = (target.computeDocumentation() as DocumentationResult.Documentation).content.html
    // The hover shows answer's value, 6 * 7 evaluated to 42.
    assertTrue(html.contains("<b>Value</b> = 42"), html)
  }

  @Test
  fun dumpServerStateWritesTheServersStateToTheClangdLog() {
    val project = startService()
    // The debug level is raised for the dump, and the finally block sets it back to OFF.
    ClangDebugLevel.setLevel(ClangDebugLevel.WARN)
    val logged = CompletableFuture<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        // The first record that contains "clangd: open " completes the future; complete ignores
        // any later one.
        if (record.message.orEmpty().contains("clangd: open ")) logged.complete(record.message)
      }
      override fun flush() {}
      override fun close() {}
    }
    // The handler goes on the root java.util.logging logger, so it receives records from every
    // logger.
    java.util.logging.Logger.getLogger("").addHandler(handler)
    try {
      open(project, mainCpp)
      service.debugDumpServerState()
      // The expected line is the file's URI as the converter gives it, followed by the version of
      // the last state in brackets.
      assertEquals("clangd: open ${service.urlConverter.toUri(mainCpp.url)} [${service.getLastClangFile(mainCpp)!!.version}]", logged.get(30, TimeUnit.SECONDS))
    }
    finally {
      java.util.logging.Logger.getLogger("").removeHandler(handler)
      ClangDebugLevel.setLevel(ClangDebugLevel.OFF)
    }
  }
}
