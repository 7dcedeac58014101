/*
 * Debug process for a session on a separately launched GDB server. doLoadTarget connects GDB to
 * the remote target using the stored remote parameters. installServerProcess links the server
 * handle in both directions: server output is forwarded to the debug console, server exit stops
 * debugging, and termination of the debug handler stops the server. The server handler's start
 * notification is deferred until the debug handler itself starts. Stopping the server runs in a
 * cancellable modal task that destroys it, closes its streams, waits up to five seconds and then
 * kills its process tree. The debug tab also gets a peripheral view.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.ui.XDebugTabLayouter;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.svd.SvdPanel;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomGdbServerProcess extends CidrDebugProcess {

  private final CidrRemoteDebugParameters myRemoteParameters;
  /**
   * Null until installServerProcess is called, and set back to null once the server has been
   * terminated.
   */
  @Nullable private BaseProcessHandler<?> myGdbServerProcess;

  public CustomGdbServerProcess(@NotNull RunParameters runParameters,
                                @NotNull CidrRemoteDebugParameters remoteParameters,
                                @NotNull XDebugSession session,
                                @NotNull TextConsoleBuilder consoleBuilder) throws ExecutionException {
    super(runParameters, session, consoleBuilder);
    myRemoteParameters = remoteParameters;
  }

  @NotNull
  @Override
  public DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
    final String symbolFileName = myRemoteParameters.getSymbolFile();
    final File symbolFile = new File(symbolFileName);
    // The cast requires the session's driver to be a GDBDriver; the remote command and the extra
    // commands, such as "-target-download", come from the launcher.
    return ((GDBDriver)driver)
      .loadForRemote(myRemoteParameters.getRemoteCommand(), symbolFile, null, Collections.emptyList(),
                     myRemoteParameters.getAdditionalCommands());
  }

  @Override
  public boolean isDetachDefault() {
    return true;
  }

  @Override
  public void stop() {
    // The debugger is stopped first, then the server.
    super.stop();
    stopGdbServerProcess();
  }

  public void installServerProcess(@NotNull final BaseProcessHandler<?> gdbServerProcess) {
    myGdbServerProcess = gdbServerProcess;
    gdbServerProcess.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // stop() also calls stopGdbServerProcess, which returns immediately here because the
        // server process is no longer alive.
        stop();
        printlnToConsole("GDB Server stopped, exit code " + event.getExitCode());
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        // Server output is written into the debug process handler with its original output type,
        // so it shows up in the same console.
        getProcessHandler().notifyTextAvailable(event.getText(), outputType);
      }
    });
    getProcessHandler().addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        stopGdbServerProcess();
        // The listener removes itself, so the server is stopped only once per termination.
        event.getProcessHandler().removeProcessListener(this);
      }

      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        super.startNotified(event);
        // The server handler's start notification waits until the debug handler has started, so
        // its output is forwarded only once the console is attached.
        gdbServerProcess.startNotify();
      }
    });
  }

  @Override
  public void handleConnected(@NotNull String connection) {
    super.handleConnected(connection);
  }

  private void stopGdbServerProcess() {
    if (myGdbServerProcess != null) {
      final Process process = myGdbServerProcess.getProcess();
      // An already-exited server needs no modal task.
      if (!process.isAlive()) {
        return;
      }
      ProgressManager.getInstance()
        .run(new Task.Modal(getProject(), "Terminate GDB Server", true) {
          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            try {
              // The server is checked again because it may have exited before the task started.
              if (!process.isAlive()) {
                return;
              }
              process.destroy();
              // Closing the streams releases the pipes even if the server ignores the destroy
              // request; close errors are ignored.
              Stream.of(process.getOutputStream(), process.getInputStream(), process.getErrorStream())
                .forEach(stream -> {
                  try {
                    stream.close();
                  }
                  catch (IOException e) {
                  }
                });

              // wait up to 5 seconds for the server to exit before killing it
              for (int i = 0; i < 50 && !indicator.isCanceled(); i++) {
                // The loop runs 50 steps of 100 ms, so the wait lasts at most about five seconds,
                // and it stops early if the user cancels.
                process.waitFor(100, TimeUnit.MILLISECONDS);
              }
            }
            catch (InterruptedException e) {
            }
            finally {
              // The process tree is killed in every case, including after a timeout, cancellation
              // or interruption, so child processes of the server are also ended.
              OSProcessUtil.killProcessTree(process);
              myGdbServerProcess = null;
            }
          }
        });
    }
  }

  @Override
  @NotNull
  public XDebugTabLayouter createTabLayouter() {
    // The inherited layout is kept, and the SVD peripheral tab is added after its content.
    final XDebugTabLayouter superLayouter = super.createTabLayouter();
    return new XDebugTabLayouter() {
      @Override
      public void registerAdditionalContent(@NotNull RunnerLayoutUi ui) {
        superLayouter.registerAdditionalContent(ui);
        SvdPanel.registerPeripheralTab(CustomGdbServerProcess.this, ui);
      }
    };
  }
}
