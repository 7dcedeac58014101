// Stand-in for the host platform's FileStatusMap: which part of a document each pass must highlight again; without change tracking, all of it.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileStatusMap {
  private FileStatusMap() {
  }

  public static @Nullable TextRange getDirtyTextRange(@NotNull Editor editor, int passId) {
    return new TextRange(0, editor.getDocument().getTextLength());
  }
}
