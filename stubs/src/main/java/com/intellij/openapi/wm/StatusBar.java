// Stand-in for the host platform's StatusBar: the bar at the bottom of a project frame.
package com.intellij.openapi.wm;

public interface StatusBar {
  /** The widget with the id; none here, where no widgets are shown. */
  default @org.jetbrains.annotations.Nullable StatusBarWidget getWidget(@org.jetbrains.annotations.NotNull String id) {
    return null;
  }

  /** Repaints the widget with the id; nothing is painted here. */
  default void updateWidget(@org.jetbrains.annotations.NotNull String id) {
  }
}
