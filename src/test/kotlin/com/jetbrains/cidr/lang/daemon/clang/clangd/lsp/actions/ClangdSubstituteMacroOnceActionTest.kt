/*
 * Tests the substitute-macro-once action against a proxy language service whose answers the test
 * chooses. The gotoDefinition answer decides isAvailable, and the preprocessSubstitution answer is
 * what invoke edits into the document. Each serve call registers a new provider, so it replaces
 * the earlier answers. The editor is a minimal object that supplies only a document, a project, a
 * file and a caret.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColPosition
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

class ClangdSubstituteMacroOnceActionTest {
  private val text = "#define TWICE(x) ((x) * 2)\nint v = TWICE(3);\n"

  /** A started clangd service answering the definition and the one-step substitution it is given. */
  private fun serve(project: Project, definitions: List<ClangSym>?, substitution: CLionClangPreprocessResult?) {
    // gotoDefinition is matched only when it has two arguments. preprocessSubstitution checks that
    // one step was requested and immediately passes its consumer a completed result. Default
    // methods run their own bodies, and everything else returns null.
    val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangLanguageService::class.java)) { proxy, m, args ->
      when {
        m.name == "gotoDefinition" && args.size == 2 -> CompletableFuture.completedFuture(definitions)
        m.name == "preprocessSubstitution" -> {
          assertEquals(1, args[2], "one substitution step")
          @Suppress("UNCHECKED_CAST")
          (args[3] as Consumer<ClangResult<CLionClangPreprocessResult?>>).accept(ClangResult(CompletableFuture.completedFuture(substitution)))
        }
        m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *args.orEmpty())
        else -> null
      }
    } as ClangLanguageService
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
  }

  /**
   * Implements only these four members; the caret is placed at the given offset.
   */
  private fun editor(project: Project, file: VirtualFile, document: Document, offset: Int): Editor = object : Editor {
    private val caret = CaretModel().apply { moveToOffset(offset) }
    override fun getDocument() = document
    override fun getProject() = project
    override fun getVirtualFile() = file
    override fun getCaretModel() = caret
  }

  /**
   * A one-element definition list for TWICE at the given line and column of this file.
   */
  private fun macroAt(file: VirtualFile, line: Int, column: Int, isMacro: Boolean = true) =
    listOf(ClangSym("TWICE", SourceLocation(file.url, ClangLineColPosition(line, column)), isMacro))

  @Test
  fun `offered on a macro call and replaces it with one level of its expansion`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.cpp"), text))!!
    val action = ClangdSubstituteMacroOnceAction()
    // The first line is 27 chars long and "int v = " adds 8, so call is 35 and call + 2 (37) lies
    // inside "TWICE".
    val call = text.indexOf("TWICE(3)")
    val document = DocumentImpl(text)

    // The definition clangd gives for the call is the #define on line 0.
    serve(project, macroAt(file, 0, 8), null)
    assertTrue(action.isAvailable(project, editor(project, file, document, call + 2), null))
    // On the #define's own name the definition lies inside the identifier: not a substitution.
    assertFalse(action.isAvailable(project, editor(project, file, document, 10), null))
    // A definition in another file is taken as it is.
    serve(project, listOf(ClangSym("TWICE", SourceLocation("file:///elsewhere/m.h", ClangLineColPosition(0, 8)), true)), null)
    // The same offset 10 is now offered, because the definition's URL names another file.
    assertTrue(action.isAvailable(project, editor(project, file, document, 10), null))
    // A symbol that is no macro, or no answer, offers nothing.
    serve(project, macroAt(file, 1, 4, isMacro = false), null)
    assertFalse(action.isAvailable(project, editor(project, file, document, call + 2), null))
    serve(project, null, null)
    assertFalse(action.isAvailable(project, editor(project, file, document, call + 2), null))

    // Substitution: the call's range (line 1, columns 8..16) takes the trimmed expansion.
    serve(project, null, CLionClangPreprocessResult("  ((3) * 2)\n", Range(Position(1, 8), Position(1, 16))))
    action.invoke(project, editor(project, file, document, call + 2), null)
    val expected = "#define TWICE(x) ((x) * 2)\nint v = ((3) * 2);\n"
    val deadline = System.currentTimeMillis() + 10_000
    // The edit lands asynchronously, so the text is polled every 20 ms for up to 10 s.
    while (document.text != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(expected, document.text)

    // An answer with an invalid range edits nothing.
    val untouched = DocumentImpl(text)
    // The range ends before it starts.
    serve(project, null, CLionClangPreprocessResult("x", Range(Position(1, 16), Position(1, 8))))
    action.invoke(project, editor(project, file, untouched, call + 2), null)
    // There is no change to wait for, so the test waits a fixed time before checking the text is
    // intact.
    Thread.sleep(300)
    assertEquals(text, untouched.text)
  }
}
