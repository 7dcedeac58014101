// Stand-in for the host platform's forms runtime GridConstraints: where a component sits in a GridLayoutManager grid.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/**
 * Being Cloneable here gives no public clone(), unlike the forms runtime class, which offers one.
 */
public class GridConstraints implements Cloneable {
  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_NORTH = 1;
  public static final int ANCHOR_SOUTH = 2;
  public static final int ANCHOR_EAST = 4;
  public static final int ANCHOR_WEST = 8;
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int FILL_BOTH = 3;
  public static final int SIZEPOLICY_FIXED = 0;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  private int myRow;
  private final int myColumn;
  private final int myRowSpan;
  private final int myColSpan;
  private int myAnchor;
  private final int myFill;
  private final int myHSizePolicy;
  private int myVSizePolicy;
  public final Dimension myMinimumSize;
  public final Dimension myPreferredSize;
  public final Dimension myMaximumSize;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int HSizePolicy, int VSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    myRow = row;
    myColumn = column;
    myRowSpan = rowSpan;
    myColSpan = colSpan;
    myAnchor = anchor;
    myFill = fill;
    myHSizePolicy = HSizePolicy;
    myVSizePolicy = VSizePolicy;
    myMinimumSize = minimumSize;
    myPreferredSize = preferredSize;
    myMaximumSize = maximumSize;
  }

  public int getRow() {
    return myRow;
  }

  public int getColumn() {
    return myColumn;
  }

  public int getRowSpan() {
    return myRowSpan;
  }

  public int getColSpan() {
    return myColSpan;
  }

  public int getAnchor() {
    return myAnchor;
  }

  public int getFill() {
    return myFill;
  }

  public int getHSizePolicy() {
    return myHSizePolicy;
  }

  public int getVSizePolicy() {
    return myVSizePolicy;
  }

  /** Row 0, column 0, one cell, centered, no fill, can shrink and grow both ways. */
  public GridConstraints() {
    this(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE, SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
         SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, new Dimension(-1, -1), new Dimension(-1, -1), new Dimension(-1, -1));
  }

  public void setRow(int row) {
    myRow = row;
  }

  public void setAnchor(int anchor) {
    myAnchor = anchor;
  }

  public void setVSizePolicy(int vSizePolicy) {
    myVSizePolicy = vSizePolicy;
  }

  public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;
  public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
  public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;

  private int myIndent;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int HSizePolicy, int VSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent) {
    this(row, column, rowSpan, colSpan, anchor, fill, HSizePolicy, VSizePolicy, minimumSize, preferredSize, maximumSize);
    myIndent = indent;
  }

  public int getIndent() {
    return myIndent;
  }
}
