// Stand-in for the host platform's XBreakpointCustomPropertiesPanel: the part of the breakpoint dialog a kind of breakpoint adds.
package com.intellij.xdebugger.breakpoints.ui;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class XBreakpointCustomPropertiesPanel<B extends XBreakpoint<?>> {
  public abstract @NotNull JComponent getComponent();

  public abstract void saveTo(@NotNull B breakpoint);

  public abstract void loadFrom(@NotNull B breakpoint);

  /** Whether the panel is shown in the breakpoint's popup too. */
  public boolean isVisibleOnPopup(@NotNull B breakpoint) {
    return true;
  }
}
