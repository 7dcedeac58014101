/*
 * Starts clangd as a child process and wraps it in a ServerConnection. create() builds the command
 * line from fixed flags, a system property, registry keys and project user data. It then checks
 * that the executable exists and can run, and returns null if not. It also notifies the user only
 * when the kind of failure differs from the previous call. On success it starts a
 * ClangdProcessHandler whose termination completes a CompletableFuture with the exit code. The
 * returned ProcessServerConnection uses that future to decide whether it is active, and exposes
 * the process streams.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.notification.Notifications;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessServerConnectionProvider implements ServerConnectionProvider {
  /**
   * Read once when the class loads. When set, it is passed to clangd as -trace.
   */
  private static final String CLANGD_LOG_PATH = System.getProperty("CLANGD_LOG_PATH");

  private static final Logger LOG = Logger.getInstance(ProcessServerConnectionProvider.class);

  @NotNull private final Project myProject;
  @NotNull private final String myExePath;

  /**
   * Holds the kind of the last launch failure, so repeated create() calls under the same problem
   * do not notify again. It is cleared once the executable passes the availability check.
   */
  @Nullable private Error myLastError;
  private enum Error {
    ClangdNotFound,
    ClangdCannotBeExecuted
  }

  public ProcessServerConnectionProvider(@NotNull Project project, @NotNull String exePath) {
    myProject = project;
    myExePath = exePath;
  }

  @Nullable
  @Override
  public ServerConnection create() {
    GeneralCommandLine cmd = buildCommandLine();
    File exePath = new File(cmd.getExePath());
    // A missing file and a non-executable file are reported with different messages and error
    // kinds. Each is logged only on a change of kind.
    if (!isAvailable(exePath)) {
      if (!exePath.exists()) {
        if (myLastError != Error.ClangdNotFound) {
          Notifications.Bus.notify(new ClangDaemonNotification(ClangdBundle.message("clangd.executable.not.found", exePath)), myProject);
          LOG.warn("clion-clangd is not found at " + exePath);
        }
        myLastError = Error.ClangdNotFound;
      }
      else {
        if (myLastError != Error.ClangdCannotBeExecuted) {
          Notifications.Bus.notify(new ClangDaemonNotification(ClangdBundle.message("clangd.executable.cannot.execute", exePath)), myProject);
          LOG.warn("clion-clangd cannot be executed at " + exePath);
        }
        myLastError = Error.ClangdCannotBeExecuted;
      }
      return null;
    }
    myLastError = null;
    try {
      // createProcess can throw ExecutionException, which is logged, and null is returned. The
      // adapter is added before startNotify so the termination event completes the stop future.
      ClangdProcessHandler processHandler = new ClangdProcessHandler(cmd.createProcess(), cmd.getPreparedCommandLine());
      CompletableFuture<Integer> stopFuture = new CompletableFuture<>();
      processHandler.addProcessListener(new ClangdProcessAdapter(stopFuture));
      processHandler.startNotify();
      return new ProcessServerConnection(processHandler, stopFuture);
    }
    catch (ExecutionException ex) {
      LOG.warn(ex);
    }
    return null;
  }

  @NotNull
  private GeneralCommandLine buildCommandLine() {
    GeneralCommandLine cmd = new GeneralCommandLine().withExePath(myExePath);
    cmd.addParameter("-clion-mode");
    cmd.addParameter("-update-debounce=0");
    cmd.addParameter("-index=false");
    cmd.addParameter("-include-ineligible-results");
    cmd.addParameter("-clang-tidy=0");
    if (CLANGD_LOG_PATH != null) {
      cmd.addParameter("-trace=" + CLANGD_LOG_PATH);
    }
    // The resource directory is the parent of the CUDA header directory found by ClangUtils.
    String resourceDir = ClangUtils.getClangCudaHeaderDir().getParent();
    cmd.addParameter("-resource-dir=" + resourceDir);

    if (Registry.is("clion.clang.clangd.thread.pool")) {
      cmd.addParameter("-clion-enable-thread-pool");
    }
    if (Registry.is("clion.clang.clangd.recovery.ast")) {
      cmd.addParameter("-recovery-ast");
    }

    // The mirror file path comes from project user data. When it is present, both mirror flags are
    // always added together.
    String mirrorFile = myProject.getUserData(ClangDaemonContext.MIRROR_FILE_PATH);
    if (mirrorFile != null) {
      cmd.addParameter("-input-mirror-file=" + mirrorFile);
      cmd.addParameter("-clion-delimited-mirror-file");
    }

    String traceFile = myProject.getUserData(ClangDaemonContext.TRACE_FILE_PATH);
    if (traceFile != null) {
      // The trace file is passed through the CLANGD_TRACE environment variable, unlike the -trace
      // argument above.
      cmd.withEnvironment("CLANGD_TRACE", traceFile);
    }

    if (ClangDebugLevel.isInfoOrMore()) {
      cmd.addParameter("-log=verbose");
    }
    return cmd;
  }

  /**
   * Counts as active until the stop future completes, which happens when the process terminates.
   */
  public static final class ProcessServerConnection implements ServerConnection {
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
      // Graceful stop through the handler, skipped once the process has terminated.
      if (isActive()) myProcessHandler.destroyProcess();
    }

    @Override
    public void kill() {
      Process process = getProcess();
      if (!isActive()) return;

      // Uses an OS-level kill where the platform supports it for this process, and Process.destroy
      // otherwise.
      if (OSProcessHandler.processCanBeKilledByOS(process)) {
        OSProcessUtil.killProcess(process);
      }
      else {
        process.destroy();
      }
    }

    @NotNull
    public CompletableFuture<Integer> getStopFuture() {
      return myStopFuture;
    }

    public boolean isActive() {
      return !myStopFuture.isDone();
    }

    @Nullable
    public InputStream getInputStream() {
      // Returns the process's standard output, which is what clangd writes. getOutputStream, by
      // contrast, is the process's standard input.
      return myProcessHandler.getProcessOutput();
    }

    @Nullable
    public OutputStream getOutputStream() {
      return myProcessHandler.getProcessInput();
    }

    @Nullable
    public InputStream getErrorStream() {
      return myProcessHandler.getProcessErrors();
    }
  }

  private static final class ClangdProcessAdapter extends ProcessAdapter {
    @NotNull final CompletableFuture<Integer> myAssociatedStopFuture;

    ClangdProcessAdapter(@NotNull CompletableFuture<Integer> associatedStopFuture) {
      myAssociatedStopFuture = associatedStopFuture;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      // Completes the stop future with the exit code. Later completions of an already completed
      // future have no effect.
      myAssociatedStopFuture.complete(event.getExitCode());
    }
  }

  private static final class ClangdProcessHandler extends BaseProcessHandler<Process> {
    ClangdProcessHandler(@NotNull Process process, @NotNull String cmdLine) {
      super(process, cmdLine, StandardCharsets.UTF_8);
    }

    /**
     * Once started, process termination is reported to listeners from the termination callback of the wait-for helper.
     */
    @Override
    public void startNotify() {
      // A one-shot listener: when start is notified, it makes the wait-for helper's termination
      // callback report the exit code to listeners. The finally block removes the listener even if
      // setting the callback throws.
      addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull ProcessEvent event) {
          try {
            myWaitFor.setTerminationCallback(exitCode -> notifyProcessTerminated(exitCode));
          } finally {
            removeProcessListener(this);
          }
        }
      });
      super.startNotify();
    }

    @NotNull
    public Future<?> executeOnPooledThread(@NotNull Runnable task) {
      return ProcessIOExecutorService.INSTANCE.submit(task);
    }

    @NotNull
    @Override
    public Future<?> executeTask(@NotNull Runnable task) {
      return executeOnPooledThread(task);
    }

    @Override
    protected void closeStreams() {
      // After the base class closes its streams, the process's error and input streams are closed
      // too. An IOException is only logged.
      super.closeStreams();
      try {
        myProcess.getErrorStream().close();
        myProcess.getOutputStream().close();
      }
      catch (IOException ex) {
        LOG.warn(ex);
      }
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
   * False for a null path, a missing file, a file without execute permission, or when a
   * SecurityException blocks the check.
   */
  private static boolean isAvailable(@Nullable File exePath) {
    try {
      return exePath != null && exePath.exists() && exePath.canExecute();
    } catch (SecurityException e) {
      return false;
    }
  }
}
