/*
 * Starts a clangd language server as a local process and wraps it as a ServerConnection. create()
 * builds the command line from the executable path, the given parameters and two optional project
 * values (a mirror file and a trace file). It then checks that the file exists and can be
 * executed, launches it, and returns a connection whose stop future completes with the exit code
 * once the process terminates. ProcessServerConnection reads that future to decide whether it is
 * still active and whether to hand out the process streams. ClangdProcessHandler reports
 * termination through its own callback and closes all three pipes.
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessServerConnectionProvider implements ServerConnectionProvider {
  private static final Logger LOG = Logger.getInstance(ProcessServerConnectionProvider.class);
  @NotNull
  private final Project myProject;
  @NotNull
  private final List<String> myParams;
  @NotNull
  private final String myExePath;

  public ProcessServerConnectionProvider(@NotNull Project project, @NotNull String exePath, @NotNull List<String> params) {
    myProject = project;
    myExePath = exePath;
    myParams = params;
  }

  /**
   * Returns null in two cases: a missing or non-executable file (after a notification and a log
   * warning), or a failed launch (log warning only). Otherwise the returned connection's handler
   * has already begun notifying listeners.
   */
  @Override
  @Nullable
  public ServerConnection create() {
    GeneralCommandLine commandLine = buildCommandLine();
    File clangdPath = new File(commandLine.getExePath());

    // isAvailable is false for a missing file, a non-executable one, or a check the security
    // manager refuses; exists() below then picks which message is shown.
    if (!isAvailable(clangdPath)) {
      if (!clangdPath.exists()) {
        Notifications.Bus.notify(new ClangDaemonNotification("clion-clangd is not found at " + clangdPath), myProject);
        LOG.warn("clion-clangd is not found at " + clangdPath);
      }
      else {
        Notifications.Bus.notify(new ClangDaemonNotification("clion-clangd cannot be executed at " + clangdPath), myProject);
        LOG.warn("clion-clangd cannot be executed at " + clangdPath);
      }
      return null;
    }

    try {
      ClangdProcessHandler processHandler = new ClangdProcessHandler(commandLine.createProcess(), commandLine.getPreparedCommandLine());
      // Completed by the listener below with the exit code; the connection treats a done future as
      // a dead process.
      CompletableFuture<Integer> stopFuture = new CompletableFuture<>();
      processHandler.addProcessListener(new ProcessAdapter() {
        final CompletableFuture<Integer> associatedStopFuture = stopFuture;

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          associatedStopFuture.complete(event.getExitCode());
        }
      });

      // The listener is registered before startNotify so it is already in place when the handler
      // begins reporting events.
      processHandler.startNotify();

      return new ProcessServerConnection(processHandler, stopFuture);
    }
    catch (ExecutionException e) {
      LOG.warn(e);
      return null;
    }
  }

  @NotNull
  private GeneralCommandLine buildCommandLine() {
    GeneralCommandLine commandLine = new GeneralCommandLine()
      .withExePath(myExePath)
      .withParameters(myParams);

    // Both mirror-file flags are added together, and only when the project carries a mirror path,
    // which is passed inline, e.g. -input-mirror-file=/tmp/m.
    String mirrorFilePath = myProject.getUserData(ClangDaemonContext.MIRROR_FILE_PATH);
    if (mirrorFilePath != null) {
      commandLine.addParameter("-input-mirror-file=" + mirrorFilePath);
      commandLine.addParameter("-clion-delimited-mirror-file");
    }
    String traceFilePath = myProject.getUserData(ClangDaemonContext.TRACE_FILE_PATH);
    if (traceFilePath != null) {
      // The trace path reaches clangd through its environment, not its arguments.
      commandLine.withEnvironment("CLANGD_TRACE", traceFilePath);
    }
    return commandLine;
  }

  private static final class ProcessServerConnection implements ServerConnection {
    @NotNull
    private final ClangdProcessHandler myProcessHandler;
    @NotNull
    private final CompletableFuture<Integer> myStopFuture;

    ProcessServerConnection(@NotNull ClangdProcessHandler processHandler, @NotNull CompletableFuture<Integer> stopFuture) {
      myProcessHandler = processHandler;
      myStopFuture = stopFuture;
    }

    @Override
    public int getPid() {
      // Process.pid() is a long; the cast keeps only its low 32 bits.
      return (int)myProcessHandler.getProcess().pid();
    }

    @Override
    public void stop() {
      // After termination has completed the stop future, destroyProcess is skipped.
      if (isActive()) {
        myProcessHandler.destroyProcess();
      }
    }

    @Override
    @NotNull
    public CompletableFuture<Integer> getStopFuture() {
      return myStopFuture;
    }

    @Override
    public boolean isActive() {
      // Active until the termination listener completes the future; a completed future never
      // becomes undone, so the connection cannot become active again.
      return !myStopFuture.isDone();
    }

    @Nullable
    @Override
    public InputStream getInputStream() {
      // Streams are handed out only while the process is active; after termination callers get
      // null.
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

  /**
   * Handler whose output is decoded as UTF-8 and whose tasks run on the shared process I/O pool.
   */
  private static final class ClangdProcessHandler extends BaseProcessHandler<Process> {
    ClangdProcessHandler(@NotNull Process process, @NotNull String cmdLine) {
      super(process, cmdLine, Charset.forName("UTF-8"));
    }

    @Override
    public void startNotify() {
      // One-shot listener: on start it makes myWaitFor pass the exit code to
      // notifyProcessTerminated, then removes itself; the finally also removes it if installing
      // the callback throws.
      addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull ProcessEvent event) {
          try {
            myWaitFor.setTerminationCallback((exitCode) -> ClangdProcessHandler.this.notifyProcessTerminated(exitCode));
          }
          finally {
            removeProcessListener(this);
          }
        }
      });
      super.startNotify();
    }

    @NotNull
    public Future<?> executeOnPooledThread(@NotNull Runnable task) {
      // executeTask delegates here, so both submit to ProcessIOExecutorService and return its
      // future.
      return ProcessIOExecutorService.INSTANCE.submit(task);
    }

    @NotNull
    public Future<?> executeTask(@NotNull Runnable task) {
      return executeOnPooledThread(task);
    }

    @Override
    protected void closeStreams() {
      // After the base closeStreams, the error pipe and the process's stdin are closed as well; an
      // IOException is only logged, so shutdown carries on.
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
      // Process.getOutputStream is the process's standard input, so it is what this method returns
      // as the input.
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

  private static boolean isAvailable(@Nullable File clangdPath) {
    try {
      // The checks run left to right and stop at the first false, so a null path never reaches
      // exists().
      return clangdPath != null && clangdPath.exists() && clangdPath.canExecute();
    }
    catch (SecurityException ignored) {
      return false;
    }
  }
}
