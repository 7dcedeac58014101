package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport
import com.intellij.idea.startApplication
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCFileType
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequest
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The clangd bug report: the service has clangd preprocess each file with the command of its last
 * reparse, and the report writes it out plain or obfuscated. The IDE's own clangd build, which
 * answers the preprocess request, is not to be had: the server here answers it with fixed text.
 */
class ClangdPreprocessedReportTest {
  @Test
  fun `a reparsed file is preprocessed with its last command, a file never reparsed is left out, and obfuscation hides names and paths`(@TempDir dir: Path) {
    startApplication(emptyList())
    // The project is opened on the folder p, which is created first; the include path in the
    // command points to dir/include, outside that folder.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("p").toFile().apply { mkdirs() }.toPath())
    // The source uses the macro N, which the fixed command defines as 42 and the fake preprocessed
    // text shows expanded.
    val source = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("p/secret.cpp"), "int secretValue = N;\n"))!!
    val other = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("p/other.cpp"), "int other;\n"))!!
    val preprocessed = ArrayList<ClionCompileCommandParams>()
    // Only clionPreprocessFile gets an answer and every other server method returns null. The
    // params of each preprocess request are kept so that the report's command line can be compared
    // with what was sent.
    val server = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangServer::class.java)) { _, method, args ->
      if (method.name == "clionPreprocessFile") {
        preprocessed.add(args[0] as ClionCompileCommandParams)
        // The answer is a line marker with the source's absolute path, then the expanded
        // declaration, plus a diagnostics string that the report prints as PP Diagnostics.
        CompletableFuture.completedFuture(CLionClangPreprocessResult("# 1 \"${source.path}\"\nint secretValue = 42;\n", "no diagnostics"))
      }
      else null
    } as ClangServer
    val accessor = object : ClangServerAccessor {
      override fun isRunningSynchronously() = true
      override fun shutDown(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
      override fun stop(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
      override fun getCapabilities() = null
      // post runs the request on the fake server at once and wraps its return value in a completed
      // future, so sending is synchronous.
      override fun post(request: ClangRequest): CompletableFuture<*> = CompletableFuture.completedFuture(request.send(server))
    }
    // The real context is built first, and the anonymous objects below override single methods of
    // it by delegation.
    val base = ClangDaemonContextImpl.create(project, File("/usr/bin/clangd"), true)
    val facade = object : ClangIdeFacade by base.ideFacade {
      // Every file gets the same command: the file itself as target, dir as working directory,
      // -DN=42 and an include dir, and the macro text. The unused-includes mode is Off, which the
      // report prints.
      override fun getCompilationCommand(project: Project, file: VirtualFile) = ClangIdeFacade.ClangdCompilationCommand(
        ClangUtils.ClangCompilationCommand(file.path, file.path, dir.toString(), "/usr/bin/clang++", listOf("-DN=42", "-I$dir/include"), "#define N 42\n"),
        UnusedIncludesInspectionMode.Off)
    }
    val context = object : ClangDaemonContext by base {
      override fun getServerAccessorProvider() = ClangServerAccessorProvider { accessor }
      // Returning false keeps the creation of the service from starting a server at once.
      override fun shouldStartServerImmediately() = false
      override fun getIdeFacade() = facade
    }
    val service = ClangdLanguageService.create(context)
    // The language engine, which registers the C-family file type for C++ sources, is not to be had.
    val fileTypes = FileTypeManager.getInstance()
    // The present file type for cpp is saved so that the finally block can restore it after the
    // switch to OCFileType.
    val cppType = fileTypes.getFileTypeByExtension("cpp")
    fileTypes.associateExtension(OCFileType.INSTANCE, "cpp")
    var report: ClangPreprocessedReport
    try {
      service.notifyDocumentOpened(source, SimpleOpenRequestId("report test"))
      // The open is sent by the planner's worker thread; a reparse registered before that makes the
      // open's version stale, so the open (and every later reparse) would be dropped. Let the open
      // reach the server first.
      service.waitUntilTasksFinished()
      assertTrue(service.clangFilesRegistry.isOpenedRemotely(source.url), "the file is not opened on the server")
      // Only a file that is reparsed after it was opened has a last command for clangd to
      // preprocess with.
      service.notifyReparseRequired(source, true)
      service.waitUntilTasksFinished()
      // other.cpp is never opened or reparsed, so it must be left out of the report.
      report = service.generatePreprocessedReport(listOf(source.url, other.url)).get(10, TimeUnit.SECONDS)
    }
    finally {
      fileTypes.associateExtension(cppType, "cpp")
    }

    // single() fails unless exactly one file made it into the report.
    val file = report.preprocessedFiles.single()
    assertEquals(source.path, file.targetPath)
    // The command line comes from the one preprocess request that was sent, so a second request
    // would also fail here.
    assertEquals(preprocessed.single().commandLine, file.commandLine)
    assertEquals("#define N 42\n", file.macros)
    val plain = file.getCompilationInfoAsString(null)
    assertTrue(plain.startsWith("Target file: ${source.path}\n"), plain)
    assertTrue("-DN=42 -I$dir/include" in plain, plain)
    // The compile info lists, in this order, DFA input, the facade's unused-includes mode and the
    // server's diagnostics string.
    assertTrue(plain.contains("DFA Input: disabled\nUnusedIncludesInspection: Off\nPP Diagnostics: no diagnostics\n"), plain)
    assertEquals("# 1 \"${source.path}\"\nint secretValue = 42;\n", file.getContent(null))

    val obfuscator = ObfuscatorImpl()
    val hidden = file.getCompilationInfoAsString(obfuscator) + file.getContent(obfuscator) + file.getTargetPath(obfuscator)
    assertFalse("secret" in hidden, hidden)
    assertFalse(dir.toString() in hidden, hidden)
    assertTrue(hidden.startsWith("Target file: file0.cpp\n"), hidden)
    assertTrue(hidden.endsWith("# 1 \"\"\nint id0 = 42;\nfile0.cpp"), hidden)
    // A Windows-style include path is replaced as well, giving -IC:file0, while the compiler name
    // and a plain define pass through unchanged.
    assertEquals(listOf("clang++", "-IC:file0", "-DX"), ObfuscatorImpl().obfuscateCommandLine(listOf("clang++", "-IC:\\Users\\me\\inc", "-DX")))
  }
}
