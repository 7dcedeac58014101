// Stand-in for the host platform's Attachment: a named text sent along with an error report.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

public class Attachment {
  private final String myPath;
  private final String myDisplayText;

  public Attachment(@NotNull String path, @NotNull String content) {
    myPath = path;
    myDisplayText = content;
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public @NotNull String getDisplayText() {
    return myDisplayText;
  }

  public static final Attachment[] EMPTY_ARRAY = new Attachment[0];

  private byte[] myBytes;

  /** A binary attachment (such as a ZIP archive) with the text shown in its place. */
  public Attachment(@NotNull String path, byte @NotNull [] bytes, @NotNull String displayText) {
    myPath = path;
    myDisplayText = displayText;
    myBytes = bytes;
  }
}
