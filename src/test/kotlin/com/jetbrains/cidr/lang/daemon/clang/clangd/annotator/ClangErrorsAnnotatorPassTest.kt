/*
 * Checks how a clangd diagnostic becomes an editor annotation. makeAnnotation maps the
 * diagnostic's zero-based line and column pairs to document offsets and picks the severity and
 * highlight type. It builds an HTML tooltip from the message and notes, attaches a problem group
 * chosen from the diagnostic's code and source, and adds quick fixes from its fix-its. A minimal
 * Document computes offsets from line starts, and the PsiFile proxy answers every call with null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInspection.IntentionWrapper
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.AnnotationSession
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.CodeAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class ClangErrorsAnnotatorPassTest {
  /**
   * Only the line-offset queries are implemented. lineStarts holds 0 and the offset after each
   * newline, so this 31-character text has starts 0, 13, 29 and 31; the last of these is an empty
   * line after the final newline.
   */
  private class TextDocument(private val text: String) : Document {
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    override fun getCharsSequence(): CharSequence = text
    override fun getLineCount() = lineStarts.size
    override fun getLineStartOffset(line: Int) = lineStarts[line]
    /**
     * A line ends at the offset of its newline, one before the next start; the last line ends at
     * the text length.
     */
    override fun getLineEndOffset(line: Int) = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length
    override fun getLineNumber(offset: Int) = lineStarts.indexOfLast { it <= offset }
  }

  private val file = Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { _, _, _ -> null } as PsiFile
  private val document = TextDocument("int main() {\n  return x < 1;\n}\n")
  private val holder = AnnotationHolderImpl(AnnotationSession(file))

  private fun diagnostic(code: String?, source: String?, severity: HighlightSeverity, fixits: List<CodeAction> = emptyList()) =
    ClangDiagnostic(code, source, "use of undeclared identifier x < here", listOf("plain note"), fixits, severity, 1, 9, 1, 10)

  @Test
  fun `an error is annotated on its range with an escaped tooltip and the error group`() {
    val annotation = ClangErrorsAnnotatorPass.makeAnnotation(diagnostic("err_undeclared_var_use", null, HighlightSeverity.ERROR), file, document, holder)!!
    assertEquals(HighlightSeverity.ERROR, annotation.severity)
    assertEquals(listOf(22, 23), listOf(annotation.startOffset, annotation.endOffset))
    assertEquals(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, annotation.highlightType)
    // '<' is escaped to &lt;, and the note follows the message after <br>.
    assertEquals("<html>use of undeclared identifier x &lt; here<br>plain note</html>", annotation.tooltip)
    assertEquals("err_undeclared_var_use", (annotation.problemGroup as ClangErrorProblemGroup).diagnosticID)
  }

  @Test
  fun `a warning with a source gets the warning group and a placeholder fix, an information is not shown`() {
    val quickfix = CodeAction("remove").apply { kind = "quickfix" }
    val annotation = ClangErrorsAnnotatorPass.makeAnnotation(diagnostic("warn_unused", "unused-variable", HighlightSeverity.WARNING), file, document, holder)!!
    assertTrue(annotation.problemGroup is ClangWarningProblemGroup)
    // Even without fix-its, the warning gets one quick fix, an IntentionWrapper.
    assertTrue(annotation.quickFixes.single() is IntentionWrapper)
    val withFix = ClangErrorsAnnotatorPass.makeAnnotation(diagnostic(null, "unused-variable", HighlightSeverity.WARNING, listOf(quickfix)), file, document, holder)!!
    // The fix-it titled remove is shown capitalized, as Remove.
    assertEquals("Remove", withFix.quickFixes.single().text)
    assertNull(ClangErrorsAnnotatorPass.makeAnnotation(diagnostic(null, null, HighlightSeverity.INFORMATION), file, document, holder))
  }
}
