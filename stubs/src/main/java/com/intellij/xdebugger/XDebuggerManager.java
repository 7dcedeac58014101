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
  /** The project topic of debug processes starting and stopping. */
  public static final com.intellij.util.messages.Topic<XDebuggerManagerListener> TOPIC =
    new com.intellij.util.messages.Topic<>("XDebuggerManagerListener", XDebuggerManagerListener.class);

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

  /**
   * Starts a debug session for the run: the starter creates its debug process, which is then told the session is
   * initialized; the session becomes the current one.
   */
  public @NotNull XDebugSession startSession(@NotNull com.intellij.execution.runners.ExecutionEnvironment environment,
                                             @NotNull XDebugProcessStarter starter) throws com.intellij.execution.ExecutionException {
    StartedSession session = new StartedSession(environment.getProject(), environment.getRunProfile().getName());
    session.myProcess = starter.start(session);
    session.myDescriptor = new com.intellij.execution.ui.RunContentDescriptor(session.myProcess.createConsole(), null, session.myName);
    // as the run machinery does once the session's content is shown: listeners hear of the process, then its
    // handler starts reading the process output
    environment.getProject().getMessageBus().syncPublisher(TOPIC).processStarted(session.myProcess);
    com.intellij.execution.process.ProcessHandler handler = session.myProcess.getProcessHandler();
    if (handler != null) handler.startNotify();
    session.myProcess.sessionInitialized();
    addSession(session);
    return session;
  }

  /** Starts a debug session that belongs to no run configuration, under the given name, as {@link #startSession} does. */
  public @NotNull XDebugSession startSessionAndShowTab(@NotNull String sessionName, @Nullable javax.swing.Icon icon,
                                                       @Nullable com.intellij.execution.ui.RunContentDescriptor contentToReuse,
                                                       boolean skipBreakpoints, @NotNull XDebugProcessStarter starter)
    throws com.intellij.execution.ExecutionException {
    StartedSession session = new StartedSession(myProject, sessionName);
    session.myProcess = starter.start(session);
    session.myDescriptor = new com.intellij.execution.ui.RunContentDescriptor(session.myProcess.createConsole(), null, session.myName);
    session.myProcess.sessionInitialized();
    addSession(session);
    return session;
  }

  /** A session started here: its process, listeners and muted state, as given. */
  private static final class StartedSession implements XDebugSession {
    private final Project myProject;
    private final String myName;
    private final List<XDebugSessionListener> myListeners = new CopyOnWriteArrayList<>();
    private XDebugProcess myProcess;
    private com.intellij.execution.ui.RunContentDescriptor myDescriptor;
    private boolean myBreakpointsMuted;

    private StartedSession(@NotNull Project project, @NotNull String name) {
      myProject = project;
      myName = name;
    }

    @Override
    public @NotNull Project getProject() {
      return myProject;
    }

    @Override
    public @NotNull XDebugProcess getDebugProcess() {
      return myProcess;
    }

    @Override
    public boolean isSuspended() {
      return false;
    }

    @Override
    public boolean isStopped() {
      return false;
    }

    @Override
    public @Nullable com.intellij.xdebugger.frame.XStackFrame getCurrentStackFrame() {
      return null;
    }

    @Override
    public @Nullable XSourcePosition getCurrentPosition() {
      return null;
    }

    @Override
    public @NotNull String getSessionName() {
      return myName;
    }

    @Override
    public void addSessionListener(@NotNull XDebugSessionListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void setBreakpointsMuted(boolean muted) {
      myBreakpointsMuted = muted;
    }

    @Override
    public @Nullable com.intellij.execution.ui.RunContentDescriptor getRunContentDescriptor() {
      return myDescriptor;
    }

    /** Stops the debug process; the session leaves the project's sessions. */
    @Override
    public void stop() {
      myProcess.stop();
      XDebuggerManager manager = getInstance(myProject);
      manager.mySessions.remove(this);
      if (manager.myCurrentSession == this) manager.myCurrentSession = null;
    }
  }

  public @NotNull com.intellij.xdebugger.breakpoints.XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  private final Project myProject;

  public XDebuggerManager(@NotNull Project project) {
    myProject = project;
  }

  /** The session whose run content shows the console, null when none does. */
  public @Nullable XDebugSession getDebugSession(@NotNull com.intellij.execution.ui.ExecutionConsole console) {
    for (XDebugSession session : mySessions) {
      com.intellij.execution.ui.RunContentDescriptor descriptor = session.getRunContentDescriptor();
      if (descriptor != null && descriptor.getExecutionConsole() == console) return session;
    }
    return null;
  }
}
