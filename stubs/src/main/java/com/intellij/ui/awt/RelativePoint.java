// Stand-in for the host platform's RelativePoint: a point given relative to a component.
package com.intellij.ui.awt;

import org.jetbrains.annotations.Nullable;

import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(@Nullable Component component, Point point) {
    myComponent = component;
    myPoint = point;
  }

  public @Nullable Component getComponent() {
    return myComponent;
  }

  public Point getPoint() {
    return myPoint;
  }

  /** The bottom-left corner of the component. */
  public static @org.jetbrains.annotations.NotNull RelativePoint getSouthWestOf(@org.jetbrains.annotations.NotNull javax.swing.JComponent component) {
    return new RelativePoint(component, new Point(0, component.getHeight()));
  }
}
