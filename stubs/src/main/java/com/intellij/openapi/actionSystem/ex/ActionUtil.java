// Stand-in for the host platform's ActionUtil: keys of action presentations.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");

  private ActionUtil() {
  }
}
