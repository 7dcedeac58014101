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
}
