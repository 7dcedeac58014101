// Stand-in for the host platform's Activatable: told when its component is shown and hidden.
package com.intellij.util.ui.update;

public interface Activatable {
  default void showNotify() {
  }

  default void hideNotify() {
  }
}
