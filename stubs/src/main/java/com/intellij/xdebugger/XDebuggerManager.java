// Stand-in for the host platform's XDebuggerManager: the debug sessions of a project (none run here unless one is added).
package com.intellij.xdebugger;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class XDebuggerManager {
  private final List<XDebugSession> mySessions = new CopyOnWriteArrayList<>();
  private volatile XDebugSession myCurrentSession;
  private final com.intellij.xdebugger.breakpoints.XBreakpointManager myBreakpointManager = new com.intellij.xdebugger.breakpoints.XBreakpointManager();

  public static @NotNull XDebuggerManager getInstance(@NotNull Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public @Nullable XDebugSession getCurrentSession() {
    return myCurrentSession;
  }

  public XDebugSession @NotNull [] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  /** Records a started session; it becomes the current one. */
  public void addSession(@NotNull XDebugSession session) {
    mySessions.add(session);
    myCurrentSession = session;
  }

  public @NotNull com.intellij.xdebugger.breakpoints.XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }
}
