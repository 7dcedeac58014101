// Stand-in for the host platform's LayoutAttractionPolicy: how a session tab draws attention to one of its contents.
package com.intellij.execution.ui.layout;

public abstract class LayoutAttractionPolicy {
  /** Selects the content the first time it is attracted, focusing it when asked to. */
  public static class FocusOnce extends LayoutAttractionPolicy {
    private final boolean myRequestFocus;

    public FocusOnce() {
      this(true);
    }

    public FocusOnce(boolean requestFocus) {
      myRequestFocus = requestFocus;
    }

    public boolean isRequestFocus() {
      return myRequestFocus;
    }
  }
}
