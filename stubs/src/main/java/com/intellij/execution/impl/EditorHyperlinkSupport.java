// Stand-in for the host platform's EditorHyperlinkSupport: the text of a console's lines.
package com.intellij.execution.impl;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public final class EditorHyperlinkSupport {
  private EditorHyperlinkSupport() {
  }

  /** The text of the line, with its line break when asked and it has one. */
  public static @NotNull String getLineText(@NotNull Document document, int lineNumber, boolean includeEol) {
    int end = document.getLineEndOffset(lineNumber);
    if (includeEol && end < document.getTextLength()) end++;
    return document.getCharsSequence().subSequence(document.getLineStartOffset(lineNumber), end).toString();
  }
}
