// Stand-in for the host platform's PositionTracker: tells where on a component a popup goes.
package com.intellij.util.ui;

import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;

import java.awt.Component;

public abstract class PositionTracker<T> {
  private final Component myComponent;

  public PositionTracker(@NotNull Component component) {
    myComponent = component;
  }

  public @NotNull Component getComponent() {
    return myComponent;
  }

  public abstract RelativePoint recalculateLocation(T object);
}
