// Stand-in for the host platform's DocumentUtil.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  public static boolean isValidLine(int line, @NotNull Document document) {
    return line >= 0 && line < document.getLineCount();
  }

  public static boolean isValidOffset(int offset, @NotNull Document document) {
    return offset >= 0 && offset <= document.getTextLength();
  }

  public static void writeInRunUndoTransparentAction(@NotNull Runnable runnable) {
    com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(runnable);
  }

  /** The offset of the first character of the line that is no space or tab; the line's end when there is none. */
  public static int getFirstNonSpaceCharOffset(@NotNull Document document, int line) {
    CharSequence text = document.getCharsSequence();
    int offset = document.getLineStartOffset(line);
    int end = document.getLineEndOffset(line);
    while (offset < end && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) offset++;
    return offset;
  }
}
