// Stand-in for the host database tool's DdlBuilder: accumulates generated script text with the current indent.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DdlBuilder {
  private final StringBuilder myText = new StringBuilder();
  private String myIndent;

  public @Nullable String getIndent() {
    return myIndent;
  }

  public @NotNull DdlBuilder indent(@Nullable String indent) {
    myIndent = indent;
    return this;
  }

  public @NotNull DdlBuilder symbol(@NotNull String symbol) {
    myText.append(symbol);
    return this;
  }

  public @NotNull DdlBuilder newLine() {
    myText.append('\n');
    if (myIndent != null) myText.append(myIndent);
    return this;
  }

  public @NotNull String getStatement() {
    return myText.toString();
  }
}
