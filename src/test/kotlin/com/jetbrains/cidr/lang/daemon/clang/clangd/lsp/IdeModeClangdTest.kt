package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.idea.editorOf
import com.intellij.idea.openProject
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
import com.jetbrains.cidr.lang.psi.OCElement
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
 * The clangd service on the stand-in of the IDE's own clangd build (stubs/bin/clangd, named by CLANGD_PATH), which
 * hands the work on to the machine's clangd, started as the project opens: the compile command is the CMake model's.
 */
class IdeModeClangdTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var service: ClangdLanguageService

  private fun file(name: String, text: String): VirtualFile =
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(Files.createDirectories(dir.resolve("src")).resolve(name), text))!!

  private lateinit var pointH: VirtualFile
  private lateinit var pointCpp: VirtualFile
  private lateinit var mainCpp: VirtualFile

  private fun startService(): Project {
    startApplication(emptyList())
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nset(CMAKE_CXX_STANDARD 17)\nadd_executable(p src/main.cpp src/point.cpp)\n")
    pointH = file("point.h", "#pragma once\n\n/// Distance of (x, y) from the origin.\ndouble distance(double x, double y);\n")
    pointCpp = file("point.cpp", "#include \"point.h\"\n\ndouble distance(double x, double y) { return x * x + y * y; }\n")
    mainCpp = file("main.cpp", "#include <map>\n#include \"point.h\"\n\nconstexpr int answer = 6 * 7;\n\nint main() {\n  double d = distance(3, 4);\n  undeclared(d);\n}\n")
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, Path.of("stubs/bin/clangd").toAbsolutePath().toString())
    val project = openProject(dir)
    service = ClangLanguageServiceProvider.getLanguageService(project) as ClangdLanguageService
    return project
  }

  /** Opens the file in the editor and runs the daemon's highlighting passes there, as the host does; the errors they show. */
  private fun open(project: Project, file: VirtualFile): List<String> {
    FileEditorManager.getInstance(project).openFile(file, true)
    // the daemon's passes run once the editor's open was sent
    service.getLastClangFile(file)!!.operationState.get(30, TimeUnit.SECONDS)
    val psiFile = ReadAction.compute<PsiFile, Throwable> { PsiManager.getInstance(project).findFile(file) }
    return runHighlightingPasses(project, psiFile, editorOf(project, file)!!).filter { it.severity == HighlightSeverity.ERROR }.map { it.description.orEmpty() }
  }

  @AfterEach
  fun stop() {
    service.stop().get(30, TimeUnit.SECONDS)
  }

  @Test
  fun openingMainCppStartsASessionOfTheStandInOnTheMachinesClangd() {
    val project = startService()
    open(project, mainCpp)
    val command = ProcessHandle.of(service.serverPid.toLong()).get().info().commandLine().get()
    assertTrue(command.contains("IdeModeClangd") && command.contains("-clion-mode"), command)
  }

  @Test
  fun theUndeclaredCallIsAnErrorAndACleanFileHasNoDiagnostics() {
    val project = startService()
    // the system header is found on the search paths the compiler reports
    val errors = open(project, mainCpp)
    assertTrue(errors.single().contains("undeclared identifier 'undeclared'"), errors.toString())
    assertEquals(emptyList<String>(), open(project, pointCpp))
  }

  @Test
  fun goToDeclarationOfACallLandsInTheHeaderAndFindsNothingForAnUndeclaredName() {
    val project = startService()
    open(project, mainCpp)
    val text = String(mainCpp.contentsToByteArray())
    val declaration = service.gotoDefinition(mainCpp, text.indexOf("distance(")).get(30, TimeUnit.SECONDS)
    assertEquals(listOf(pointH.path to "distance"), declaration.map { it.startLoc.path to it.name })
    assertEquals(null, service.gotoDefinition(mainCpp, text.indexOf("undeclared(")).get(30, TimeUnit.SECONDS))
  }

  @Test
  fun documentationShowsWhatClangdTellsOfTheDeclaration() {
    val project = startService()
    open(project, mainCpp)
    val text = String(mainCpp.contentsToByteArray())
    val psiFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      if (m.name == "getVirtualFile") mainCpp else null
    }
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
    assertTrue(html.contains("<b>Value</b> = 42"), html)
  }

  @Test
  fun dumpServerStateWritesTheServersStateToTheClangdLog() {
    val project = startService()
    ClangDebugLevel.setLevel(ClangDebugLevel.WARN)
    val logged = CompletableFuture<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.message.orEmpty().contains("clangd: open ")) logged.complete(record.message)
      }
      override fun flush() {}
      override fun close() {}
    }
    java.util.logging.Logger.getLogger("").addHandler(handler)
    try {
      open(project, mainCpp)
      service.debugDumpServerState()
      assertEquals("clangd: open ${service.urlConverter.toUri(mainCpp.url)} [${service.getLastClangFile(mainCpp)!!.version}]", logged.get(30, TimeUnit.SECONDS))
    }
    finally {
      java.util.logging.Logger.getLogger("").removeHandler(handler)
      ClangDebugLevel.setLevel(ClangDebugLevel.OFF)
    }
  }
}
