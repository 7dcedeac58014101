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

  public @NotNull DdlBuilder plain(@NotNull String text) {
    myText.append(text);
    return this;
  }

  public @NotNull DdlBuilder literal(@NotNull String text) {
    return plain(text);
  }

  public @NotNull DdlBuilder space() {
    return plain(" ");
  }

  /** Writes what the block writes between curly braces. */
  public @NotNull DdlBuilder inCurly(@NotNull Runnable block) {
    symbol("{");
    block.run();
    return symbol("}");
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
