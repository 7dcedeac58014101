package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A place in code told as a symbol and a byte offset from its start.
 */
public final class LLSymbolOffset {
  private final @NotNull String mySymbol;
  private final long myOffset;

  public LLSymbolOffset(@NotNull String symbol, long offset) {
    mySymbol = symbol;
    myOffset = offset;
  }

  public @NotNull String getSymbol() {
    return mySymbol;
  }

  public long getOffset() {
    return myOffset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LLSymbolOffset other)) return false;
    return myOffset == other.myOffset && mySymbol.equals(other.mySymbol);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySymbol, myOffset);
  }

  /**
   * {@code symbol} at offset 0, else {@code symbol+offset}.
   */
  @Override
  public String toString() {
    return myOffset == 0 ? mySymbol : mySymbol + "+" + myOffset;
  }

  /**
   * Reads a place as the engines print it, {@code <symbol+offset>} (or {@code <symbol>}); {@code functionName}, when
   * known, names the symbol instead of the text in the brackets. Null when the text is not of that form.
   */
  public static @Nullable LLSymbolOffset parseAngleBrackets(@Nullable String text, @Nullable String functionName) {
    if (text == null) return null;
    String trimmed = text.trim();
    if (trimmed.length() < 2 || !trimmed.startsWith("<") || !trimmed.endsWith(">")) return null;
    String inner = trimmed.substring(1, trimmed.length() - 1);
    String symbol = inner;
    long offset = 0;
    int plus = inner.lastIndexOf('+');
    if (plus >= 0) {
      try {
        offset = Long.parseLong(inner.substring(plus + 1).trim());
        symbol = inner.substring(0, plus);
      }
      catch (NumberFormatException e) {
        // a '+' that is part of the symbol (e.g. operator+)
      }
    }
    return new LLSymbolOffset(functionName != null ? functionName : symbol, offset);
  }
}
