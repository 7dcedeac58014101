/*
 * Implements the IDE's local attach entry point. attachDebugSession hands off to
 * doAttachDebugSession, which names the session after the executable and its pid and opens a debug
 * tab. The starter it passes in builds a CidrDebugProcess whose target loading attaches the driver
 * to that pid instead of launching anything. The driver configuration and the optional display
 * name are fixed at construction and shared by every attach made through one instance. Listeners
 * are added only once the session has been started and returned.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.attach.XLocalAttachDebugger;
import com.jetbrains.cidr.execution.TrivialRunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Attaches the debugger that a driver configuration starts (LLDB, GDB, ...) to a process of this machine, in a debug
 * session of its own.
 */
public class CidrLocalAttachDebugger implements XLocalAttachDebugger {
  /**
   * Decides which debugger backend each attach uses; it goes into the TrivialRunParameters of
   * every session this instance starts.
   */
  private final @NotNull DebuggerDriverConfiguration myConfiguration;
  private final @Nullable String myDisplayName;

  public CidrLocalAttachDebugger(@NotNull DebuggerDriverConfiguration configuration) {
    this(configuration, null);
  }

  /**
   * @param displayName shown in the attach list; the driver's name when null
   */
  public CidrLocalAttachDebugger(@NotNull DebuggerDriverConfiguration configuration, @Nullable String displayName) {
    myConfiguration = configuration;
    myDisplayName = displayName;
  }

  @Override
  public @NotNull String getDebuggerDisplayName() {
    // Example: with no display name, a configuration that is not an LLDBDriverConfiguration is
    // listed under its class's simple name.
    if (myDisplayName != null) return myDisplayName;
    // The driver's own name where its configuration tells one.
    return myConfiguration instanceof LLDBDriverConfiguration lldb ? lldb.getDriverName() : myConfiguration.getClass().getSimpleName();
  }

  @Override
  public void attachDebugSession(@NotNull Project project, @NotNull ProcessInfo info) throws ExecutionException {
    // No icon and no listeners are passed, and the returned session is not kept.
    doAttachDebugSession(project, info, null);
  }

  /** Attaches to the process in a new session shown with the icon; the listeners hear the session's events. */
  public @NotNull XDebugSession doAttachDebugSession(@NotNull Project project, @NotNull ProcessInfo info, @Nullable Icon icon,
                                                    XDebugSessionListener @NotNull ... listeners) throws ExecutionException {
    // Example: an executable displayed as app with pid 4242 gives the tab name "app (4242)".
    String sessionName = info.getExecutableDisplayName() + " (" + info.getPid() + ")";
    // The anonymous starter below is what creates and starts the debug process for this session.
    XDebugSession attached = XDebuggerManager.getInstance(project).startSessionAndShowTab(sessionName, icon, null, false, new XDebugProcessStarter() {
      @Override
      public @NotNull XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
        // The command line carries only the executable's name and is not launched, because
        // doLoadTarget below attaches by pid.
        TrivialRunParameters parameters = new TrivialRunParameters(myConfiguration, new GeneralCommandLine(info.getExecutableName()));
        CidrDebugProcess process = new CidrDebugProcess(parameters, session, TextConsoleBuilderFactory.getInstance().createBuilder(project)) {
          @Override
          protected @NotNull DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
            // Loads the target by attaching to the chosen pid rather than by launching the command
            // line.
            return driver.loadForAttach(info.getPid());
          }
        };
        // The process is started before it is handed back to the session manager.
        process.start();
        return process;
      }
    });
    // These listeners are added to the session that startSessionAndShowTab returned, after it has
    // returned.
    for (XDebugSessionListener listener : listeners) {
      attached.addSessionListener(listener);
    }
    return attached;
  }
}
