// Stand-in for the host platform's XBreakpointManager: the breakpoints of a project, by kind.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
  private final Map<Class<?>, List<XBreakpoint<?>>> myBreakpoints = new ConcurrentHashMap<>();

  /** Records a breakpoint of the given kind. */
  public void addBreakpoint(@NotNull Class<? extends XBreakpointType<?, ?>> typeClass, @NotNull XBreakpoint<?> breakpoint) {
    myBreakpoints.computeIfAbsent(typeClass, k -> new CopyOnWriteArrayList<>()).add(breakpoint);
  }

  @SuppressWarnings("unchecked")
  public <B extends XBreakpoint<?>> @NotNull Collection<? extends B> getBreakpoints(@NotNull Class<? extends XBreakpointType<B, ?>> typeClass) {
    List<B> result = new ArrayList<>();
    for (XBreakpoint<?> breakpoint : myBreakpoints.getOrDefault(typeClass, List.of())) result.add((B)breakpoint);
    return result;
  }

  public void removeBreakpoint(@NotNull XBreakpoint<?> breakpoint) {
    for (List<XBreakpoint<?>> list : myBreakpoints.values()) list.remove(breakpoint);
  }
}
