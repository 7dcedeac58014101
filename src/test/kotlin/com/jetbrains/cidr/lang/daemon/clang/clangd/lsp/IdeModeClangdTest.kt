package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.idea.startApplication
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.documentation.ClangDocumentationTarget
import com.jetbrains.cidr.lang.daemon.clang.clangd.documentation.ClangDocumentationTargetProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile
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
 * hands the work on to the machine's clangd. The compile command, which the language engine gives, is the plain one.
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
    pointH = file("point.h", "#pragma once\n\n/// Distance of (x, y) from the origin.\ndouble distance(double x, double y);\n")
    pointCpp = file("point.cpp", "#include \"point.h\"\n\ndouble distance(double x, double y) { return x * x + y * y; }\n")
    mainCpp = file("main.cpp", "#include \"point.h\"\n\nconstexpr int answer = 6 * 7;\n\nint main() {\n  double d = distance(3, 4);\n  undeclared(d);\n}\n")
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, Path.of("stubs/bin/clangd").toAbsolutePath().toString())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    ClangUtils.forceClangdOn(project)
    val engine = ClangdBridge.createClangIdeFacade("main", false)
    val facade = object : ClangIdeFacade by engine {
      override fun getCompilationCommand(project: Project, virtualFile: VirtualFile) = ClangIdeFacade.ClangdCompilationCommand(
        ClangUtils.ClangCompilationCommand(virtualFile.path, virtualFile.path, dir.toString(), "/usr/bin/clang++", listOf("-std=c++17"), null),
        UnusedIncludesInspectionMode.Off)
    }
    val started = ClangdLanguageService.create(ClangDaemonContextImpl.Builder("main", project).setIdeFacade(facade).create())
    service = started
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(started)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = started
      override fun getServiceFuture() = start()
    })
    return project
  }

  /** Opens the file as its editor does and reparses it as the reparsing pass does; clangd's diagnostics of it. */
  private fun open(file: VirtualFile): List<ClangDiagnostic> {
    ReadAction.compute<ClangFile?, Throwable> { service.notifyDocumentOpened(file, SimpleOpenRequestId("editor of ${file.name}")) }!!
      .operationState.get(30, TimeUnit.SECONDS)
    val parsed = ReadAction.compute<ClangFile?, Throwable> { service.notifyReparseRequired(file, false) }!!
    return parsed.diagnostics.get(60, TimeUnit.SECONDS).get()
  }

  @AfterEach
  fun stop() {
    service.stop().get(30, TimeUnit.SECONDS)
  }

  @Test
  fun openingMainCppStartsASessionOfTheStandInOnTheMachinesClangd() {
    startService()
    open(mainCpp)
    val command = ProcessHandle.of(service.serverPid.toLong()).get().info().commandLine().get()
    assertTrue(command.contains("IdeModeClangd") && command.contains("-clion-mode"), command)
  }

  @Test
  fun theUndeclaredCallIsAnErrorAndACleanFileHasNoDiagnostics() {
    startService()
    val errors = open(mainCpp).filter { it.severity == HighlightSeverity.ERROR }
    assertEquals(listOf("Use of undeclared identifier 'undeclared'" to 6), errors.map { it.message to it.startLine })
    assertEquals(emptyList<ClangDiagnostic>(), open(pointCpp))
  }

  @Test
  fun goToDeclarationOfACallLandsInTheHeaderAndFindsNothingForAnUndeclaredName() {
    startService()
    open(mainCpp)
    val text = String(mainCpp.contentsToByteArray())
    val declaration = service.gotoDefinition(mainCpp, text.indexOf("distance(")).get(30, TimeUnit.SECONDS)
    assertEquals(listOf(pointH.path to "distance"), declaration.map { it.startLoc.path to it.name })
    assertEquals(null, service.gotoDefinition(mainCpp, text.indexOf("undeclared(")).get(30, TimeUnit.SECONDS))
  }

  @Test
  fun documentationShowsWhatClangdTellsOfTheDeclaration() {
    val project = startService()
    open(mainCpp)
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
    startService()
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
      open(mainCpp)
      service.debugDumpServerState()
      assertEquals("clangd: open ${service.urlConverter.toUri(mainCpp.url)} [${service.getLastClangFile(mainCpp)!!.version}]", logged.get(30, TimeUnit.SECONDS))
    }
    finally {
      java.util.logging.Logger.getLogger("").removeHandler(handler)
      ClangDebugLevel.setLevel(ClangDebugLevel.OFF)
    }
  }
}
