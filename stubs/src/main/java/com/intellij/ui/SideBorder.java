// Stand-in for the host platform's SideBorder: the sides a border is drawn on.
package com.intellij.ui;

public final class SideBorder {
  public static final int NONE = 0;
  public static final int LEFT = 1;
  public static final int TOP = 2;
  public static final int RIGHT = 4;
  public static final int BOTTOM = 8;
  public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

  private SideBorder() {
  }
}
