// Stand-in for the host platform's BaseProcessHandler: reads a started process's output on
// background threads and reports it, then its exit code, to the listeners.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class BaseProcessHandler<T extends Process> extends ProcessHandler {
  protected final T myProcess;
  protected final String myCommandLine;

  public BaseProcessHandler(@NotNull T process, @NotNull String commandLine) {
    myProcess = process;
    myCommandLine = commandLine;
  }

  public @NotNull T getProcess() {
    return myProcess;
  }

  public @NotNull String getCommandLine() {
    return myCommandLine;
  }

  @Override
  public void startNotify() {
    if (isStartNotified()) return;
    super.startNotify();
    // The host's own handler (made with a charset) reads none of the process's streams: its subclass
    // uses them and reports the end through myWaitFor. The two-argument one reads them as the OS
    // handler does.
    if (myWaitFor != null) return;
    Thread out = reader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread err = reader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread waiter = new Thread(() -> {
      try {
        int code = myProcess.waitFor();
        out.join();
        err.join();
        notifyProcessTerminated(code);
      }
      catch (InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    }, "process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread reader(InputStream stream, com.intellij.openapi.util.Key<?> type) {
    Thread thread = new Thread(() -> {
      char[] buffer = new char[8192];
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        int n;
        while ((n = reader.read(buffer)) > 0) notifyTextAvailable(new String(buffer, 0, n), type);
      }
      catch (IOException ignored) {
      }
    }, "process reader: " + myCommandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  public void destroyProcess() {
    myProcess.destroy();
  }
  public boolean isProcessTerminated() {
    return !myProcess.isAlive();
  }

  public @NotNull String getCommandLineForLog() {
    return getCommandLine();
  }

  /** Waits for the process to end; set by the constructor that takes a charset. */
  protected ProcessWaitFor myWaitFor;

  public BaseProcessHandler(@NotNull T process, @NotNull String commandLine, @Nullable java.nio.charset.Charset charset) {
    this(process, commandLine);
    myWaitFor = new ProcessWaitFor(process);
  }

  /** Closes the process's input; called once the process has ended. */
  protected void closeStreams() {
    try {
      myProcess.getOutputStream().close();
    }
    catch (IOException ignored) {
    }
  }

  /** The charset the process's output is read with. */
  public @Nullable java.nio.charset.Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  /** Whether the process is being ended; the stand-in ends processes at once, so it never is. */
  public boolean isProcessTerminating() {
    return false;
  }
}
