// Stand-in for the host platform's ActionPlaces: the names of the places an action is invoked from.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String POPUP = "popup";
  public static final String MAIN_MENU = "MainMenu";
  public static final String ACTION_SEARCH = "GoToAction";
  public static final String DEBUGGER_TOOLBAR = "DebuggerToolbar";
  public static final String EDITOR_TAB = "EditorTab";

  private ActionPlaces() {
  }

  public static boolean isMainMenuOrActionSearch(@NotNull String place) {
    return MAIN_MENU.equals(place) || ACTION_SEARCH.equals(place);
  }
}
