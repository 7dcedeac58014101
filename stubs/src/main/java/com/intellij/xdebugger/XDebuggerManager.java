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
    session.myDescriptor = new com.intellij.execution.ui.RunContentDescriptor(session.myProcess.createConsole(), session.myProcess.getProcessHandler(),
                                                                             null, session.myName);
    // as the run machinery does once the session's content is shown: listeners hear of the process, then its
    // handler starts reading the process output
    environment.getProject().getMessageBus().syncPublisher(TOPIC).processStarted(session.myProcess);
    com.intellij.execution.process.ProcessHandler handler = session.myProcess.getProcessHandler();
    if (handler != null) handler.startNotify();
    // the breakpoints are handed to the process once it runs, before it is told the session is initialized
    if (session.myProcess.checkCanInitBreakpoints()) session.initBreakpoints();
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
  private static final class StartedSession implements com.intellij.xdebugger.impl.XDebugSessionImpl {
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

    private volatile @Nullable com.intellij.xdebugger.frame.XSuspendContext mySuspendContext;
    private volatile @Nullable com.intellij.xdebugger.frame.XStackFrame myCurrentFrame;
    private volatile boolean myStopped;
    private volatile boolean myReadOnly;

    /** No tab shows the session here. */
    @Override
    public @Nullable com.intellij.xdebugger.impl.ui.XDebugSessionTab getSessionTab() {
      return null;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
      myReadOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
      return myReadOnly;
    }

    @Override
    public boolean isSuspended() {
      return mySuspendContext != null;
    }

    @Override
    public boolean isStopped() {
      return myStopped;
    }

    @Override
    public @Nullable com.intellij.xdebugger.frame.XStackFrame getCurrentStackFrame() {
      return myCurrentFrame;
    }

    @Override
    public @Nullable XSourcePosition getCurrentPosition() {
      com.intellij.xdebugger.frame.XStackFrame frame = myCurrentFrame;
      return frame == null ? null : frame.getSourcePosition();
    }

    @Override
    public @Nullable com.intellij.xdebugger.frame.XSuspendContext getSuspendContext() {
      return mySuspendContext;
    }

    /** The program is suspended: the active stack's top frame becomes the current one and the listeners hear of it. */
    @Override
    public void positionReached(@NotNull com.intellij.xdebugger.frame.XSuspendContext suspendContext) {
      com.intellij.xdebugger.frame.XExecutionStack stack = suspendContext.getActiveExecutionStack();
      myCurrentFrame = stack == null ? null : stack.getTopFrame();
      mySuspendContext = suspendContext;
      for (XDebugSessionListener listener : myListeners) listener.sessionPaused();
    }

    @Override
    public void setCurrentStackFrame(@NotNull com.intellij.xdebugger.frame.XExecutionStack executionStack,
                                     @NotNull com.intellij.xdebugger.frame.XStackFrame frame, boolean isTopFrame) {
      myCurrentFrame = frame;
      for (XDebugSessionListener listener : myListeners) listener.stackFrameChanged();
    }

    /** Gives up the suspend context, tells the listeners, and returns the context given up. */
    private @Nullable com.intellij.xdebugger.frame.XSuspendContext leaveSuspended() {
      com.intellij.xdebugger.frame.XSuspendContext context = mySuspendContext;
      mySuspendContext = null;
      myCurrentFrame = null;
      for (XDebugSessionListener listener : myListeners) listener.sessionResumed();
      return context;
    }

    @Override
    public void resume() {
      myProcess.resume(leaveSuspended());
    }

    @Override
    public void stepOver(boolean ignoreBreakpoints) {
      myProcess.startStepOver(leaveSuspended());
    }

    @Override
    public void stepInto() {
      myProcess.startStepInto(leaveSuspended());
    }

    @Override
    public void stepOut() {
      myProcess.startStepOut(leaveSuspended());
    }

    /** Hands the project's enabled breakpoints of each kind to the process's handler of that kind. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void initBreakpoints() {
      com.intellij.xdebugger.breakpoints.XBreakpointManager manager = getInstance(myProject).getBreakpointManager();
      for (com.intellij.xdebugger.breakpoints.XBreakpointHandler handler : myProcess.getBreakpointHandlers()) {
        for (Object breakpoint : manager.getBreakpoints(handler.getBreakpointTypeClass())) {
          if (((com.intellij.xdebugger.breakpoints.XBreakpoint<?>)breakpoint).isEnabled()) handler.registerBreakpoint((com.intellij.xdebugger.breakpoints.XBreakpoint<?>)breakpoint);
        }
      }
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
    public void removeSessionListener(@NotNull XDebugSessionListener listener) {
      myListeners.remove(listener);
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
      if (myStopped) return;
      myStopped = true;
      mySuspendContext = null;
      myProcess.stop();
      // as the host's session does: the process's handler is ended (detached where that is its default)
      com.intellij.execution.process.ProcessHandler handler = myProcess.getProcessHandler();
      if (handler != null && !handler.isProcessTerminated()) {
        if (handler.detachIsDefault()) handler.detachProcess(); else handler.destroyProcess();
      }
      for (XDebugSessionListener listener : myListeners) listener.sessionStopped();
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
    loadLineBreakpoints();
  }

  /**
   * Loads the line breakpoints the project keeps in .idea/workspace.xml (component XDebuggerManager, as the host stores
   * them: line-breakpoint elements with the type's id, the file url with $PROJECT_DIR$ and the 0-based line) whose
   * kind is a registered line breakpoint type.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void loadLineBreakpoints() {
    String base = myProject.getBasePath();
    java.io.File workspace = base == null ? null : new java.io.File(base, ".idea/workspace.xml");
    if (workspace == null || !workspace.isFile()) return;
    try {
      for (Object each : new org.jdom.input.SAXBuilder().build(workspace).getRootElement().getChildren("component")) {
        org.jdom.Element component = (org.jdom.Element)each;
        org.jdom.Element breakpoints = component.getChild("breakpoint-manager");
        breakpoints = breakpoints == null ? null : breakpoints.getChild("breakpoints");
        if (!"XDebuggerManager".equals(component.getAttributeValue("name")) || breakpoints == null) continue;
        for (Object child : breakpoints.getChildren("line-breakpoint")) {
          org.jdom.Element element = (org.jdom.Element)child;
          String url = element.getChildTextTrim("url").replace("$PROJECT_DIR$", base);
          int line = Integer.parseInt(element.getChildTextTrim("line"));
          for (Object type : com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.xdebugger.breakpointType").getExtensionList()) {
            if (!(type instanceof com.intellij.xdebugger.breakpoints.XLineBreakpointType lineType) || !lineType.getId().equals(element.getAttributeValue("type"))) continue;
            com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(url);
            myBreakpointManager.addLineBreakpoint(lineType, url, line, file == null ? null : lineType.createBreakpointProperties(file, line))
              .setEnabled(!"false".equals(element.getAttributeValue("enabled")));
          }
        }
      }
    }
    catch (org.jdom.JDOMException | java.io.IOException | RuntimeException e) {
      com.intellij.openapi.diagnostic.Logger.getInstance(XDebuggerManager.class).warn("Cannot read the breakpoints of " + workspace, e);
    }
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
