// Stand-in for the host platform's CaretModel: the carets of an editor; one caret, kept where it is moved.
package com.intellij.openapi.editor;

public class CaretModel {
  private final Caret caret = new Caret();

  public int getCaretCount() {
    return 1;
  }

  public Caret getCurrentCaret() {
    return caret;
  }

  public Caret getPrimaryCaret() {
    return caret;
  }

  public java.util.List<Caret> getAllCarets() {
    return java.util.List.of(caret);
  }

  public int getOffset() {
    return caret.getOffset();
  }

  public void moveToOffset(int offset) {
    caret.moveToOffset(offset);
  }

  /** The caret's position as shown; without a view, the offset on the first visual line. */
  public com.intellij.openapi.editor.VisualPosition getVisualPosition() {
    return new VisualPosition(0, getOffset());
  }
}
