// Stand-in for the host platform's FormattingDocumentModel: the text a formatting model works on.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface FormattingDocumentModel {
  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  @NotNull CharSequence getText(TextRange textRange);

  int getTextLength();

  @NotNull Document getDocument();

  boolean containsWhiteSpaceSymbolsOnly(int startOffset, int endOffset);

  @NotNull CharSequence adjustWhiteSpaceIfNecessary(@NotNull CharSequence whiteSpaceText, int startOffset, int endOffset,
                                                    ASTNode nodeAfter, boolean changedViaPsi);
}
