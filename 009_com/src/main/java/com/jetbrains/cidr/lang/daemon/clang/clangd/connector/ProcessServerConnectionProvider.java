/*
 * Launches a clangd executable as a child process and hands it out as a ServerConnection. create()
 * builds the command line from the configured path and flags, plus optional project user data and
 * the debug level. It checks that the file exists and is executable, then starts the process
 * through ClangdProcessHandler. A ClangdProcessAdapter completes a CompletableFuture with the exit
 * code when the process ends. ProcessServerConnection counts as active only while that future is
 * unfinished, and it hands out the process streams only while active. myLastError persists across
 * create() calls so that a repeated failure of the same kind is reported only once.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.notification.Notifications;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessServerConnectionProvider implements ServerConnectionProvider {
  private static final Logger LOG = Logger.getInstance(ProcessServerConnectionProvider.class);

  @NotNull private final Project myProject;
  @NotNull private final List<String> myParams;
  @NotNull private final String myExePath;

  /**
   * Failure kind from the previous create() call. A notification and warning are issued only when
   * the new failure differs from this one, so two calls in a row with a missing file give one
   * notification. If the file then exists but cannot be executed, that is a new kind and is
   * reported again.
   */
  @Nullable private Error myLastError;

  public ProcessServerConnectionProvider(@NotNull Project project, @NotNull String exePath, @NotNull List<String> params) {
    myProject = project;
    myExePath = exePath;
    myParams = params;
  }

  @Nullable
  @Override
  public ServerConnection create() {
    // The file checked is taken from the built command line, so the check covers the same
    // executable path that would be launched.
    GeneralCommandLine commandLine = buildCommandLine();
    File clangd = new File(commandLine.getExePath());
    if (!isAvailable(clangd)) {
      // exists() separates the two failure kinds: a missing file is "not found", and anything else
      // that failed isAvailable is "cannot be executed".
      if (!clangd.exists()) {
        if (myLastError != Error.ClangdNotFound) {
          Notifications.Bus.notify(new ClangDaemonNotification("clion-clangd is not found at " + clangd), myProject);
          LOG.warn("clion-clangd is not found at " + clangd);
        }
        myLastError = Error.ClangdNotFound;
      } else {
        if (myLastError != Error.ClangdCannotBeExecuted) {
          Notifications.Bus.notify(new ClangDaemonNotification("clion-clangd cannot be executed at " + clangd), myProject);
          LOG.warn("clion-clangd cannot be executed at " + clangd);
        }
        myLastError = Error.ClangdCannotBeExecuted;
      }

      return null;
    }

    // Cleared after a passing check, so a later failure is reported again even if it matches an
    // earlier one.
    myLastError = null;

    try {
      // createProcess starts the OS process; if that throws ExecutionException, the catch below
      // logs it and create() returns null.
      final ClangdProcessHandler processHandler = new ClangdProcessHandler(commandLine.createProcess(), commandLine.getPreparedCommandLine());
      CompletableFuture<Integer> stopFuture = new CompletableFuture<>();
      // The adapter is registered before startNotify, so it is already listening when termination
      // is reported and can complete the stop future.
      processHandler.addProcessListener(new ClangdProcessAdapter(stopFuture));
      processHandler.startNotify();
      return new ProcessServerConnectionProvider.ProcessServerConnection(processHandler, stopFuture);
    }
    catch (ExecutionException e) {
      LOG.warn(e);
      return null;
    }
  }

  @NotNull
  private GeneralCommandLine buildCommandLine() {
    // The configured flags come first; the optional flags below are appended after them.
    final GeneralCommandLine commandLine = new GeneralCommandLine().withExePath(myExePath).withParameters(myParams);

    // The mirror-file path comes from project user data, and both mirror flags are added only
    // together.
    final String mirrorFilePath = myProject.getUserData(ClangDaemonContext.MIRROR_FILE_PATH);
    if (mirrorFilePath != null) {
      commandLine.addParameter("-input-mirror-file=" + mirrorFilePath);
      commandLine.addParameter("-clion-delimited-mirror-file");
    }

    final String traceFilePath = myProject.getUserData(ClangDaemonContext.TRACE_FILE_PATH);
    if (traceFilePath != null) {
      // The trace path is passed to the process through the environment, not as a command-line
      // flag.
      commandLine.withEnvironment("CLANGD_TRACE", traceFilePath);
    }

    if (ClangDebugLevel.isInfoOrMore()) {
      commandLine.addParameter("-log=verbose");
    }

    return commandLine;
  }

  /**
   * Connection backed by one process handler, whose liveness is read from the stop future that the
   * adapter completes.
   */
  public final static class ProcessServerConnection implements ServerConnection {
    @NotNull private final ClangdProcessHandler myProcessHandler;
    @NotNull private final CompletableFuture<Integer> myStopFuture;

    ProcessServerConnection(@NotNull ClangdProcessHandler processHandler, @NotNull CompletableFuture<Integer> stopFuture) {
      myProcessHandler = processHandler;
      myStopFuture = stopFuture;
    }

    public Process getProcess() {
      return myProcessHandler.getProcess();
    }

    @Override
    public void stop() {
      // Destroys the process only while the future is still open; once the process has terminated,
      // the call does nothing.
      if (isActive()) {
        myProcessHandler.destroyProcess();
      }
    }

    @NotNull
    @Override
    public CompletableFuture<Integer> getStopFuture() {
      return myStopFuture;
    }

    @Override
    public boolean isActive() {
      return !myStopFuture.isDone();
    }

    @Nullable
    @Override
    public InputStream getInputStream() {
      // The stream accessors return null once the stop future has completed, so callers must
      // handle null after the process exits.
      if (isActive()) {
        return myProcessHandler.getProcessOutput();
      }

      return null;
    }

    @Nullable
    @Override
    public OutputStream getOutputStream() {
      if (isActive()) {
        return myProcessHandler.getProcessInput();
      }

      return null;
    }

    @Nullable
    @Override
    public InputStream getErrorStream() {
      if (isActive()) {
        return myProcessHandler.getProcessErrors();
      }

      return null;
    }
  }

  private static final class ClangdProcessAdapter extends ProcessAdapter {
    @NotNull final CompletableFuture<Integer> myAssociatedStopFuture;

    ClangdProcessAdapter(@NotNull CompletableFuture<Integer> associatedStopFuture) {
      myAssociatedStopFuture = associatedStopFuture;
    }

    @Override
    public void processTerminated(@NotNull final ProcessEvent event) {
      // Completes the shared future with the process exit code; from then on the connection
      // reports itself inactive.
      myAssociatedStopFuture.complete(event.getExitCode());
    }
  }

  private static final class ClangdProcessHandler extends BaseProcessHandler<Process> {

    ClangdProcessHandler(@NotNull final Process process, @NotNull String cmdLine) {
      super(process, cmdLine, StandardCharsets.UTF_8);
    }

    @Override
    public void startNotify() {
      // One-shot listener: when the start is notified, it sets a termination callback on myWaitFor
      // that forwards the exit code to notifyProcessTerminated. It then removes itself in finally,
      // so it runs once even if setting the callback throws.
      addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull final ProcessEvent event) {
          try {
            myWaitFor.setTerminationCallback(exitCode -> notifyProcessTerminated(exitCode));
          }
          finally {
            removeProcessListener(this);
          }
        }
      });

      super.startNotify();
    }


    /**
     * I/O tasks for this handler run on ProcessIOExecutorService, and executeTask simply delegates
     * here.
     */
    @NotNull
    public Future<?> executeOnPooledThread(@NotNull final Runnable task) {
      return ProcessIOExecutorService.INSTANCE.submit(task);
    }

    @NotNull
    public Future<?> executeTask(@NotNull final Runnable task) {
      return executeOnPooledThread(task);
    }

    /**
     * After the base close, this also closes the process's error stream and its stdin; an
     * IOException from either close is only logged.
     */
    @Override
    protected void closeStreams() {
      super.closeStreams();
      try {
        myProcess.getErrorStream().close();
        myProcess.getOutputStream().close();
      }
      catch (IOException e) {
        LOG.warn(e);
      }
    }

    @Nullable
    @Override
    public OutputStream getProcessInput() {
      return myProcess.getOutputStream();
    }

    @Nullable
    public InputStream getProcessOutput() {
      return myProcess.getInputStream();
    }

    @Nullable
    public InputStream getProcessErrors() {
      return myProcess.getErrorStream();
    }
  }

  /**
   * Returns false for null, a missing file, a non-executable file, or when the checks throw
   * SecurityException.
   */
  private static boolean isAvailable(@Nullable File clangdPath) {
    try {
      return clangdPath != null && clangdPath.exists() && clangdPath.canExecute();
    } catch (SecurityException e) {
      return false;
    }
  }

  private enum Error {
    ClangdNotFound,
    ClangdCannotBeExecuted
  }
}
