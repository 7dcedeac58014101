// Stand-in for the host platform's ScrollingModel: scrolls an editor's view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  void scroll(int horizontalOffset, int verticalOffset);
}
