// Stand-in for the host platform's ToolWindow.
package com.intellij.openapi.wm;

public interface ToolWindow {
  String getId();

  void setShowStripeButton(boolean show);
}
