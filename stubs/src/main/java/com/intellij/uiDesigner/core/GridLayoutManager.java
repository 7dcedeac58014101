// Stand-in for the host platform's forms runtime GridLayoutManager: lays components out in a grid, here through GridBagLayout.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridLayoutManager extends GridBagLayout {
  private final int myRowCount;
  private final int myColumnCount;
  private final Insets myMargin;
  private final int myHGap;
  private final int myVGap;

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                           boolean sameSizeHorizontally, boolean sameSizeVertically) {
    // The two sameSize flags are ignored, and the margin is only kept for getMargin(); the forms
    // runtime applies both.
    myRowCount = rowCount;
    myColumnCount = columnCount;
    myMargin = margin;
    myHGap = Math.max(hGap, 0);
    myVGap = Math.max(vGap, 0);
  }

  public GridLayoutManager(int rowCount, int columnCount) {
    this(rowCount, columnCount, new Insets(0, 0, 0, 0), -1, -1, false, false);
  }

  public int getRowCount() {
    return myRowCount;
  }

  public int getColumnCount() {
    return myColumnCount;
  }

  public Insets getMargin() {
    return myMargin;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (!(constraints instanceof GridConstraints)) {
      super.addLayoutComponent(comp, constraints);
      return;
    }
    GridConstraints c = (GridConstraints)constraints;
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = c.getColumn();
    g.gridy = c.getRow();
    g.gridwidth = c.getColSpan();
    g.gridheight = c.getRowSpan();
    g.weightx = (c.getHSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    g.weighty = (c.getVSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    switch (c.getFill()) {
      case GridConstraints.FILL_HORIZONTAL -> g.fill = GridBagConstraints.HORIZONTAL;
      case GridConstraints.FILL_VERTICAL -> g.fill = GridBagConstraints.VERTICAL;
      case GridConstraints.FILL_BOTH -> g.fill = GridBagConstraints.BOTH;
      default -> g.fill = GridBagConstraints.NONE;
    }
    boolean north = (c.getAnchor() & GridConstraints.ANCHOR_NORTH) != 0;
    boolean south = (c.getAnchor() & GridConstraints.ANCHOR_SOUTH) != 0;
    boolean east = (c.getAnchor() & GridConstraints.ANCHOR_EAST) != 0;
    boolean west = (c.getAnchor() & GridConstraints.ANCHOR_WEST) != 0;
    g.anchor = north ? (west ? GridBagConstraints.NORTHWEST : east ? GridBagConstraints.NORTHEAST : GridBagConstraints.NORTH)
             : south ? (west ? GridBagConstraints.SOUTHWEST : east ? GridBagConstraints.SOUTHEAST : GridBagConstraints.SOUTH)
             : west ? GridBagConstraints.WEST : east ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
    // Gaps go below and to the right of every cell, last row and column included, whereas the
    // forms runtime puts them only between cells.
    g.insets = new Insets(0, 0, myVGap, myHGap);
    super.addLayoutComponent(comp, g);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    this(rowCount, columnCount, margin, hGap, vGap, false, false);
  }
}
