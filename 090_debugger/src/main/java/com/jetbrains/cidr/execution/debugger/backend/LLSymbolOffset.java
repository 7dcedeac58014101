package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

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
}
