// Stand-in for the host platform's ComponentPopupBuilder: builds a popup around a component; here the popup is never shown.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class ComponentPopupBuilder {
  private final JComponent myContent;
  private boolean myFocusable;
  private boolean myRequestFocus;

  public ComponentPopupBuilder(@NotNull JComponent content) {
    myContent = content;
  }

  public @NotNull ComponentPopupBuilder setFocusable(boolean focusable) {
    myFocusable = focusable;
    return this;
  }

  public @NotNull ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  public @NotNull JBPopup createPopup() {
    return new JBPopup() {
    };
  }
}
