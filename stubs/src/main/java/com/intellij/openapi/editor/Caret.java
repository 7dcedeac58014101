// Stand-in for the host platform's Caret: one caret of an editor, at an offset.
package com.intellij.openapi.editor;

public class Caret {
  private int offset;

  public int getOffset() {
    return offset;
  }

  public void moveToOffset(int offset) {
    this.offset = offset;
  }

  /** Whether the caret selects a range; the plain caret keeps no selection. */
  public boolean hasSelection() {
    return false;
  }
}
