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

  /** Every breakpoint of the project, of all kinds. */
  public XBreakpoint<?> @NotNull [] getAllBreakpoints() {
    List<XBreakpoint<?>> result = new ArrayList<>();
    for (List<XBreakpoint<?>> list : myBreakpoints.values()) result.addAll(list);
    return result.toArray(new XBreakpoint<?>[0]);
  }

  public void removeBreakpoint(@NotNull XBreakpoint<?> breakpoint) {
    for (List<XBreakpoint<?>> list : myBreakpoints.values()) list.remove(breakpoint);
  }

  /** Makes a breakpoint of the given kind with the given properties and records it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T extends XBreakpointProperties> @NotNull XBreakpoint<T> addBreakpoint(@NotNull XBreakpointType<XBreakpoint<T>, T> type, @org.jetbrains.annotations.Nullable T properties) {
    XBreakpoint<T> breakpoint = new KeptBreakpoint<>(properties);
    addBreakpoint((Class)type.getClass(), breakpoint);
    return breakpoint;
  }

  /** Makes a breakpoint of the line kind at the (0-based) line of the file with the given url and records it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T extends XBreakpointProperties> @NotNull XLineBreakpoint<T> addLineBreakpoint(@NotNull XLineBreakpointType<T> type, @NotNull String fileUrl,
                                                                                       int line, @org.jetbrains.annotations.Nullable T properties) {
    XLineBreakpoint<T> breakpoint = new KeptLineBreakpoint<>(properties, fileUrl, line);
    addBreakpoint((Class)type.getClass(), breakpoint);
    return breakpoint;
  }

  /** A line breakpoint that keeps what it is given. */
  private static final class KeptLineBreakpoint<T extends XBreakpointProperties> implements XLineBreakpoint<T> {
    /**
     * This line breakpoint overrides neither the suspend policy methods nor getSourcePosition, so
     * it always reports ALL, drops any new policy and gives no position, unlike the platform's
     * line breakpoints, which keep their policy and give the position of their line.
     */
    private final KeptBreakpoint<T> myBreakpoint;
    private final String myFileUrl;
    private final int myLine;

    KeptLineBreakpoint(T properties, String fileUrl, int line) {
      myBreakpoint = new KeptBreakpoint<>(properties);
      myFileUrl = fileUrl;
      myLine = line;
    }

    @Override
    public int getLine() {
      return myLine;
    }

    @Override
    public @NotNull String getFileUrl() {
      return myFileUrl;
    }

    @Override
    public T getProperties() {
      return myBreakpoint.getProperties();
    }

    @Override
    public boolean isEnabled() {
      return myBreakpoint.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
      myBreakpoint.setEnabled(enabled);
    }

    @Override
    public String toString() {
      return com.intellij.openapi.vfs.VfsUtilCore.urlToPath(myFileUrl) + ":" + (myLine + 1);
    }
  }

  /** A breakpoint that keeps what it is given. */
  private static final class KeptBreakpoint<T extends XBreakpointProperties> implements XBreakpoint<T> {
    private final T myProperties;
    private volatile boolean myEnabled = true;
    private volatile SuspendPolicy mySuspendPolicy = SuspendPolicy.ALL;

    KeptBreakpoint(T properties) {
      myProperties = properties;
    }

    @Override
    public T getProperties() {
      return myProperties;
    }

    @Override
    public boolean isEnabled() {
      return myEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
      myEnabled = enabled;
    }

    @Override
    public @NotNull SuspendPolicy getSuspendPolicy() {
      return mySuspendPolicy;
    }

    @Override
    public void setSuspendPolicy(@NotNull SuspendPolicy policy) {
      mySuspendPolicy = policy;
    }
  }
}
