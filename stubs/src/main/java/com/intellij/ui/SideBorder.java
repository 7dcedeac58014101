// Stand-in for the host platform's SideBorder: a line border and the sides it is drawn on.
package com.intellij.ui;

public class SideBorder extends javax.swing.border.LineBorder {
  public static final int NONE = 0;
  public static final int LEFT = 1;
  public static final int TOP = 2;
  public static final int RIGHT = 4;
  public static final int BOTTOM = 8;
  public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

  private final int mySideMask;

  public SideBorder(java.awt.Color color, int mask) {
    super(color, 1);
    mySideMask = mask;
  }

  public int getSideMask() {
    return mySideMask;
  }
}
