/*
 * Checks that a usage element built from an LSP location turns line and column positions into
 * document offsets, and that it passes the usage's attributes and name through.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class ClangVirtualPsiElementStubForUsagesTest {
  /**
   * A minimal document that knows only its text and line layout; line starts are 0 plus the index
   * after each newline, so "int a;\n  foo(a);\n}\n" gives 0, 7, 17 and 19.
   */
  private class TextDocument(private val text: String) : Document {
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    override fun getCharsSequence(): CharSequence = text
    override fun getLineCount() = lineStarts.size
    override fun getLineStartOffset(line: Int) = lineStarts[line]
    /**
     * A line ends at the next line's start minus its newline, or at the text's length for the last
     * line.
     */
    override fun getLineEndOffset(line: Int) = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length
    override fun getLineNumber(offset: Int) = lineStarts.indexOfLast { it <= offset }
  }

  @Test
  fun lspPositionsBecomeDocumentOffsets() {
    val file = Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { _, method, _ ->
      if (method.name == "isValid") true else null
    } as PsiFile
    val usage = ClangFoundUsage(Location("file:///a.cpp", Range(Position(1, 2), Position(2, 1))), 3)

    val element = ClangVirtualPsiElementStubForUsages(usage, file, TextDocument("int a;\n  foo(a);\n}\n"), "foo")

    // Position (1, 2) is 7 + 2 = 9, the f of foo, and (2, 1) is 17 + 1 = 18.
    assertEquals(TextRange(9, 18), element.textRange)
    assertEquals(9, element.textOffset)
    assertEquals(3, element.attributes)
    assertEquals("foo", element.presentableText)
    assertTrue(element.isValid)
  }
}
