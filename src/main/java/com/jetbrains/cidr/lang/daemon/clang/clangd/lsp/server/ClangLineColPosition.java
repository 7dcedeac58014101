package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.editor.Document;
import org.eclipse.lsp4j.Position;
import org.jetbrains.annotations.NotNull;

/**
 * A zero-based line and column, as clangd counts them.
 */
public final class ClangLineColPosition {
  private final int myLine;
  private final int myColumn;

  public ClangLineColPosition(int line, int column) {
    myLine = line;
    myColumn = column;
  }

  public ClangLineColPosition(@NotNull Position position) {
    this(position.getLine(), position.getCharacter());
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  /**
   * The offset in the document; a column past the end of its line stays on that line.
   */
  public int getOffset(@NotNull Document document) {
    int lineStart = document.getLineStartOffset(myLine);
    int lineEnd = document.getLineEndOffset(myLine);
    return Math.min(lineStart + myColumn, lineEnd);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ClangLineColPosition)) return false;
    ClangLineColPosition other = (ClangLineColPosition)o;
    return myLine == other.myLine && myColumn == other.myColumn;
  }

  @Override
  public int hashCode() {
    return 31 * myLine + myColumn;
  }

  @Override
  public String toString() {
    return myLine + ":" + myColumn;
  }

  /**
   * The position in the LSP form.
   */
  @NotNull
  public Position toPosition() {
    return new Position(myLine, myColumn);
  }
}
