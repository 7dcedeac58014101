package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Turns the clang-tidy findings of a file into warning annotations, each named after its check.
 */
public class ClangTidyAnnotationApplier {
  public void applySuccess(@NotNull PsiFile file,
                           @NotNull Document document,
                           @NotNull List<ClangTidyDiagnostic> diagnostics,
                           @NotNull AnnotationHolder holder) {
    for (ClangTidyDiagnostic diagnostic : diagnostics) {
      TextRange range = toRange(document, diagnostic);
      if (range == null) continue;
      String message = diagnostic.getCheckName().isEmpty()
                       ? diagnostic.getMessage()
                       : diagnostic.getMessage() + " [" + diagnostic.getCheckName() + "]";
      holder.createAnnotation(HighlightSeverity.WARNING, range, message);
    }
  }

  /**
   * The document range of the finding's zero-based lines and columns; null when a line is past the
   * end of the document. Columns past the end of their line stop at the line end.
   */
  static TextRange toRange(@NotNull Document document, @NotNull ClangTidyDiagnostic diagnostic) {
    int lineCount = document.getLineCount();
    if (diagnostic.getStartLine() >= lineCount || diagnostic.getEndLine() >= lineCount) return null;
    int start = offset(document, diagnostic.getStartLine(), diagnostic.getStartColumn());
    int end = offset(document, diagnostic.getEndLine(), diagnostic.getEndColumn());
    return end >= start ? new TextRange(start, end) : null;
  }

  private static int offset(@NotNull Document document, int line, int column) {
    return Math.min(document.getLineStartOffset(line) + column, document.getLineEndOffset(line));
  }
}
