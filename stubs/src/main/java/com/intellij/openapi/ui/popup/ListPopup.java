// Stand-in for the host platform's ListPopup: a popup listing actions or values.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
  /** The step whose values the popup lists; none for a popup of actions. */
  default @org.jetbrains.annotations.Nullable ListPopupStep<?> getListStep() {
    return null;
  }
}
