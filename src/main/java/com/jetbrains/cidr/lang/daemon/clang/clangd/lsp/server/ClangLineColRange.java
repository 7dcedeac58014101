/*
 * Pairs two line and column positions into a range whose end, as toString shows, is exclusive. The
 * range can be built from positions or from an LSP Range, and isValid checks ordering and
 * non-negative values before a caller relies on it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;

/**
 * A range between two line and column positions.
 */
public final class ClangLineColRange {
  @NotNull private final ClangLineColPosition myStart;
  @NotNull private final ClangLineColPosition myEnd;

  public ClangLineColRange(@NotNull ClangLineColPosition start, @NotNull ClangLineColPosition end) {
    myStart = start;
    myEnd = end;
  }

  public ClangLineColRange(@NotNull Range range) {
    this(new ClangLineColPosition(range.getStart()), new ClangLineColPosition(range.getEnd()));
  }

  @NotNull
  public ClangLineColPosition getStart() {
    return myStart;
  }

  @NotNull
  public ClangLineColPosition getEnd() {
    return myEnd;
  }

  @Override
  public String toString() {
    return "[" + myStart + ", " + myEnd + ")";
  }

  /**
   * Whether both ends are real positions and the start is not after the end.
   */
  public boolean isValid() {
    if (myStart.getLine() < 0 || myStart.getColumn() < 0 || myEnd.getColumn() < 0) return false;
    // Start 2:5 to end 2:5 is valid, as an empty range. Start 3:0 to end 2:9 is invalid, and so is
    // start 2:6 to end 2:5.
    return myStart.getLine() < myEnd.getLine() || myStart.getLine() == myEnd.getLine() && myStart.getColumn() <= myEnd.getColumn();
  }
}
