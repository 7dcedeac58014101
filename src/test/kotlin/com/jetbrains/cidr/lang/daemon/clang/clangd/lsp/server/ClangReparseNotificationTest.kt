/*
 * Tests how reparse notifications carry a per-file in-memory macros document. The setup is a
 * registry with one open file and a context proxy that answers only for the registry, URL
 * converter and guard. A ClangServer proxy records each notification as a line of text. Each
 * reparse sends the notification and then records the macros text as current. The expected trace
 * shows the macros document opened once at version 1, changed only when its text differs, and
 * closed by closeMacrosFile.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.*
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class ClangReparseNotificationTest {
  private val registry = ClangFilesRegistry(ClangUrlConverter())
  /**
   * Any other call throws, so the test fails if the code reaches for parts of the context that are
   * not set up here.
   */
  private val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangDaemonContext::class.java)) { _, m, _ ->
    when (m.name) {
      "getFilesRegistry" -> registry
      "getUrlConverter" -> ClangUrlConverter()
      "getGuard" -> null
      else -> throw UnsupportedOperationException(m.name)
    }
  } as ClangDaemonContext
  private val sent = mutableListOf<String>()
  /**
   * Every server call appends one line to sent. A call whose first argument is none of the four
   * parameter types is recorded by method name. Every call returns null.
   */
  private val server = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangServer::class.java)) { _, m, args ->
    sent += when (val p = args?.firstOrNull()) {
      is ClionDidOpenTextDocumentParams -> "open ${p.textDocument.uri} v${p.textDocument.version}: ${p.textDocument.text}"
      is ClionDidChangeTextDocumentParams -> "change ${p.textDocument.uri} v${p.version}: ${p.contentChanges[0].text}"
      is ClionDidCloseTextDocumentParams -> "close ${p.textDocument.uri}"
      is ClionReparseTextDocumentParams -> "reparse ${p.textDocument.uri} v${p.textDocument.version}"
      else -> m.name
    }
    null
  } as ClangServer

  private fun reparse(url: String, macros: String) {
    val params = ClionReparseTextDocumentParams(VersionedTextDocumentIdentifier("file:///a.cpp", 2),
                                                ClionCompileCommandParams("file:///a.cpp", "file:///a.cpp", "/", listOf("clang"), null, true,
                                                                          UnusedIncludesInspectionMode.Off),
                                                null, null, ClionWantDiagnostics.Auto)
    // Per the expected trace, any macros open or change is sent before the reparse it belongs to.
    ClangReparseNotification.doSend(server, ClangReparseNotification.ReparseData(context, url, params, macros))
    // Records these macros as current, so the next reparse compares against them.
    ClangRequestsHelper.onMacroContentChanged(context, url, macros)
  }

  @Test
  fun macrosFileIsOpenedOnceThenChangedOnlyWhenDefinitionsDiffer() {
    val url = "file:///a.cpp"
    // Opens a.cpp in the registry first, so there is a tracked file.
    registry.apply { it.nextVersion(url, null, ClangFile.Operation.Open) }
    // The in-memory macros directory followed by the source path.
    val macrosUri = "file:///clion_clangd_inmemory_directory/macros/a.cpp"

    reparse(url, "#define A 1")
    reparse(url, "#define A 1")
    reparse(url, "#define A 2")
    ClangRequestsHelper.closeMacrosFile(context, server, url)

    // Reading the trace: the first reparse opens the macros document at v1, the second (same text)
    // sends only the reparse, and the third changes it to v2.
    assertEquals(listOf("open $macrosUri v1: #define A 1", "reparse file:///a.cpp v2",
                        "reparse file:///a.cpp v2",
                        "change $macrosUri v2: #define A 2", "reparse file:///a.cpp v2",
                        "close $macrosUri"), sent)
  }
}
