// Stand-in for the host platform's GridBag: GridBagConstraints that step through cells line by line.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

public class GridBag extends GridBagConstraints {
  private final Map<Integer, Double> myDefaultWeightX = new HashMap<>();
  private final Map<Integer, Insets> myDefaultInsets = new HashMap<>();
  private Insets myAllDefaultInsets = new Insets(0, 0, 0, 0);
  private int myDefaultAnchor = CENTER;
  private int myDefaultFill = NONE;

  public GridBag() {
    gridx = -1;
    gridy = -1;
  }

  public @NotNull GridBag setDefaultWeightX(int cell, double weight) {
    myDefaultWeightX.put(cell, weight);
    return this;
  }

  public @NotNull GridBag setDefaultAnchor(int anchor) {
    myDefaultAnchor = anchor;
    return this;
  }

  public @NotNull GridBag setDefaultFill(int fill) {
    myDefaultFill = fill;
    return this;
  }

  public @NotNull GridBag setDefaultInsets(int cell, int top, int left, int bottom, int right) {
    myDefaultInsets.put(cell, new Insets(top, left, bottom, right));
    return this;
  }

  public @NotNull GridBag setDefaultInsets(int top, int left, int bottom, int right) {
    myAllDefaultInsets = new Insets(top, left, bottom, right);
    return this;
  }

  /** The first cell of the next line. */
  public @NotNull GridBag nextLine() {
    gridy++;
    gridx = -1;
    return this;
  }

  /** The next cell of the line, with the defaults of that cell. */
  public @NotNull GridBag next() {
    gridx++;
    gridwidth = 1;
    gridheight = 1;
    weightx = myDefaultWeightX.getOrDefault(gridx, myAllDefaultWeightX);
    weighty = 0;
    anchor = myDefaultAnchor;
    fill = myDefaultFill;
    Insets cellInsets = myDefaultInsets.getOrDefault(gridx, myAllDefaultInsets);
    insets = new Insets(cellInsets.top, cellInsets.left, cellInsets.bottom, cellInsets.right);
    return this;
  }

  /** The cell takes the rest of the line. */
  public @NotNull GridBag coverLine() {
    gridwidth = REMAINDER;
    return this;
  }

  public @NotNull GridBag fillCell() {
    fill = BOTH;
    return this;
  }

  public @NotNull GridBag weighty(double weight) {
    weighty = weight;
    return this;
  }

  /** Sets the insets; a negative value keeps that side as it is. */
  public @NotNull GridBag insets(int top, int left, int bottom, int right) {
    insets = new Insets(top < 0 ? insets.top : top, left < 0 ? insets.left : left,
                        bottom < 0 ? insets.bottom : bottom, right < 0 ? insets.right : right);
    return this;
  }

  public @NotNull GridBag insetTop(int top) {
    return insets(top, -1, -1, -1);
  }

  public @NotNull GridBag insetLeft(int left) {
    return insets(-1, left, -1, -1);
  }

  private double myAllDefaultWeightX = 0.0;

  /** The horizontal weight of every cell that has no weight of its own. */
  public @NotNull GridBag setDefaultWeightX(double weight) {
    myAllDefaultWeightX = weight;
    return this;
  }

  private double myAllDefaultWeightY = 0.0;

  /** The vertical weight asked for the cells; kept as given. */
  public @NotNull GridBag setDefaultWeightY(double weight) {
    myAllDefaultWeightY = weight;
    return this;
  }

  public @NotNull GridBag insets(@NotNull java.awt.Insets insets) {
    this.insets = insets;
    return this;
  }

  private final Map<Integer, Integer> myDefaultPaddingX = new HashMap<>();
  private final Map<Integer, Integer> myDefaultPaddingY = new HashMap<>();
  private final Map<Integer, Integer> myDefaultCellAnchor = new HashMap<>();

  /** Kept for the cell; this stand-in lays cells out with the insets and anchors of next() only. */
  public @NotNull GridBag setDefaultPaddingX(int cell, int padding) {
    myDefaultPaddingX.put(cell, padding);
    return this;
  }

  public @NotNull GridBag setDefaultPaddingY(int cell, int padding) {
    myDefaultPaddingY.put(cell, padding);
    return this;
  }

  public @NotNull GridBag setDefaultAnchor(int cell, int anchor) {
    myDefaultCellAnchor.put(cell, anchor);
    return this;
  }

  public @NotNull GridBag setDefaultInsets(@NotNull Insets insets) {
    return setDefaultInsets(insets.top, insets.left, insets.bottom, insets.right);
  }

  public @NotNull GridBag setDefaultInsets(int cell, @NotNull Insets insets) {
    return setDefaultInsets(cell, insets.top, insets.left, insets.bottom, insets.right);
  }

  public @NotNull GridBag insetBottom(int bottom) {
    return insets(-1, -1, bottom, -1);
  }

  public @NotNull GridBag weightx(double weight) {
    weightx = weight;
    return this;
  }

  /** The insets every cell gets unless it has its own. */
  public @NotNull Insets getDefaultInsets() {
    return myAllDefaultInsets;
  }

  public @NotNull GridBag anchor(int anchor) {
    this.anchor = anchor;
    return this;
  }

  public @NotNull GridBag fillCellNone() {
    fill = NONE;
    return this;
  }
}
