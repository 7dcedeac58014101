// Stand-in for the host platform's Document: the text of a file opened for editing.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface Document {
  @NotNull CharSequence getCharsSequence();

  default @NotNull String getText() {
    return getCharsSequence().toString();
  }

  int getLineCount();
}
