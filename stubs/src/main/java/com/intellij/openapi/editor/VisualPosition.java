// Stand-in for the host platform's VisualPosition: a line and column as the editor shows them.
package com.intellij.openapi.editor;

public class VisualPosition {
  public final int line;
  public final int column;

  public VisualPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }
}
