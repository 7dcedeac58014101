// Stand-in for the host platform's DoubleClickListener: a handler of double clicks installed on a component.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.event.MouseEvent;

public abstract class DoubleClickListener extends ClickListener {
  protected abstract boolean onDoubleClick(@NotNull MouseEvent event);

  @Override
  public final boolean onClick(@NotNull MouseEvent event, int clickCount) {
    return clickCount == 2 && onDoubleClick(event);
  }
}
