// Stand-in for the host platform's IdePopupManager: the popups open in the IDE (none are shown here).
package com.intellij.ide;

public final class IdePopupManager {
  /** Closes the open popups; true when there was one. */
  public boolean closeAllPopups(boolean forceRestoreFocus) {
    return false;
  }
}
