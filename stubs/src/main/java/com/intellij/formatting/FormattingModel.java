// Stand-in for the host platform's FormattingModel: the blocks of a file and how whitespace between them is changed.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface FormattingModel {
  @NotNull Block getRootBlock();

  @NotNull FormattingDocumentModel getDocumentModel();

  TextRange replaceWhiteSpace(TextRange textRange, String whiteSpace);

  TextRange shiftIndentInsideRange(ASTNode node, TextRange textRange, int indent);

  void commitChanges();
}
