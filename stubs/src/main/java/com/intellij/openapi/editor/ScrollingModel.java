// Stand-in for the host platform's ScrollingModel: scrolls an editor's view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  void scroll(int horizontalOffset, int verticalOffset);

  /** Brings the caret into view; a model without a view has nothing to move. */
  default void scrollToCaret(@org.jetbrains.annotations.NotNull ScrollType scrollType) {
  }
}
