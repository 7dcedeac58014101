// Stand-in for the host platform's PlaceInGrid: where a tab of a run session's layout sits.
package com.intellij.execution.ui.layout;

public enum PlaceInGrid {
  left, center, right, bottom
}
