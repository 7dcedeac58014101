/*
 * Checks two clangd-backed features on a real file written to disk: highlighting of preprocessor
 * directives at the caret, and angle bracket pairing. The open helper starts the application,
 * points the clangd path property at a binary, and opens a project in a subdirectory. It then
 * forces clangd on, starts the language service, and returns the project together with the written
 * a.cpp. The first test records the ranges painted through a stub editor, and the second queries
 * ClangAngleBracketsMatcher through a file proxy.
 */
package com.jetbrains.cidr.lang.highlighting

import com.intellij.idea.startApplication
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class ClangMatchersTest {
  private fun open(dir: Path, text: String): Pair<Project, VirtualFile> {
    startApplication(emptyList())
    // The property is set before the service is started below.
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, "/usr/bin/clangd")
    // The directory p is created first, and a.cpp is later written inside it.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.resolve("p").toFile().apply { mkdirs() }.toPath())
    ClangUtils.forceClangdOn(project)
    ClangLanguageServiceProvider.getOrStart(project)
    return project to LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("p/a.cpp"), text))!!
  }

  @Test
  fun `the caret on a nested #else highlights its own #if, #else and #endif`(@TempDir dir: Path) {
    // The inner #ifdef B block holds an indented "# else"; after it, one #endif sits inside a
    // block comment and the last #endif closes the outer #if A.
    val text = "#if A\n#ifdef B\nint x;\n  # else\nint y;\n#endif\n/*\n#endif\n*/\n#endif\n"
    val (project, file) = open(dir, text)
    // The flag is switched on before the handler is created.
    Registry.get("com.jetbrains.cidr.lang.highlighting.ClangPPMatchingHighlighter.enable").setValue(true)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val painted = mutableListOf<TextRange>()
    val editor = object : Editor {
      // indexOf("else") finds the else in "  # else", so the caret sits on the inner branch's
      // directive.
      val caret = CaretModel().apply { moveToOffset(text.indexOf("else")) }
      override fun getDocument(): Document = document
      override fun getProject() = project
      override fun getCaretModel() = caret
      // addRangeHighlighter records each painted range and returns a plain highlighter; no other
      // part of the markup model is used.
      override fun getMarkupModel() = object : MarkupModel {
        override fun getDocument() = document
        override fun addRangeHighlighter(key: TextAttributesKey?, start: Int, end: Int, layer: Int, area: HighlighterTargetArea): RangeHighlighter {
          painted.add(TextRange(start, end))
          return RangeHighlighter(document, start, end)
        }
      }
    }
    val handler = ClangPPHighlightingHandler(project, editor)
    // Ranges are collected on a pool thread and awaited, so all of them are ready before
    // doApplyInfoToEditor paints.
    CompletableFuture.runAsync { handler.collectRanges() }.get()
    handler.doApplyInfoToEditor()

    // Only the inner group is painted: the outer #if A and the last #endif are not, and the #endif
    // inside the comment is skipped; "# else" keeps its inner space.
    assertEquals(listOf("#ifdef", "# else", "#endif"), painted.map { text.substring(it.startOffset, it.endOffset) })
    assertEquals(text.indexOf("#ifdef"), painted[0].startOffset)
    // indexOf("#endif") finds the first #endif, the one right after int y;, so the painted group
    // ends there.
    assertEquals(text.indexOf("#endif"), painted[2].startOffset)
  }

  @Test
  fun `template angle brackets pair across nesting, a comparison pairs with nothing`(@TempDir dir: Path) {
    val text = "std::map<int, std::vector<int>> m;\nbool f() { return a < b; }\n"
    val (project, file) = open(dir, text)
    val psiFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, method, _ ->
      when (method.name) {
        "getVirtualFile" -> file
        "getProject" -> project
        "isValid" -> true
        else -> null
      }
    } as PsiFile
    val matcher = ClangAngleBracketsMatcher()

    // The first '<' is at offset 8, right after std::map, and the query uses offset 9, just past
    // it.
    val open = text.indexOf('<')
    val pair = matcher.matchBrace(psiFile, open + 1)!!
    assertEquals(TextRange(open, open + 1), pair.first)
    // ">>" starts at 29, so the outer bracket pairs with the '>' at 30, not with the one at 29
    // that closes vector<int>.
    assertEquals(TextRange(text.indexOf(">>") + 1, text.indexOf(">>") + 2), pair.second)
    // This is the offset of the '<' in a < b; the matcher is available there but finds no pair.
    val less = text.indexOf("a <") + 2
    assertEquals(true, matcher.isAvailable(psiFile, less))
    assertNull(matcher.matchBrace(psiFile, less))
  }
}
