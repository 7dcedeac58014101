// Stand-in for the host platform's XBreakpointBase: a breakpoint that tells its listeners when it changed.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XBreakpointBase<Self extends XBreakpoint<P>, P extends XBreakpointProperties, S> implements XBreakpoint<P> {
  private final List<Runnable> myChangeListeners = new CopyOnWriteArrayList<>();

  public void addChangeListener(@NotNull Runnable listener) {
    myChangeListeners.add(listener);
  }

  public void fireBreakpointChanged() {
    for (Runnable listener : myChangeListeners) listener.run();
  }
}
