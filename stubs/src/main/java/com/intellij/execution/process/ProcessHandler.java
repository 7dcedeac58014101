// Stand-in for the host platform's ProcessHandler: tells its listeners of a process's output and end.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch terminated = new CountDownLatch(1);
  private volatile boolean started;
  private volatile Integer exitCode;

  public void addProcessListener(@NotNull ProcessListener listener) {
    listeners.add(listener);
  }

  public void removeProcessListener(@NotNull ProcessListener listener) {
    listeners.remove(listener);
  }

  public void startNotify() {
    if (started) return;
    started = true;
    for (ProcessListener listener : listeners) listener.startNotified(new ProcessEvent(this));
  }

  private final Object textLock = new Object();

  /** Output of all streams reaches the listeners one piece at a time (listeners keep plain, unsynchronised state). */
  public void notifyTextAvailable(@NotNull String text, @NotNull Key<?> outputType) {
    synchronized (textLock) {
      for (ProcessListener listener : listeners) listener.onTextAvailable(new ProcessEvent(this, text), outputType);
    }
  }

  protected void notifyProcessTerminated(int exitCode) {
    this.exitCode = exitCode;
    // As the host does, listeners hear that the process will end before they hear that it ended.
    for (ProcessListener listener : listeners) listener.processWillTerminate(new ProcessEvent(this, exitCode), false);
    for (ProcessListener listener : listeners) listener.processTerminated(new ProcessEvent(this, exitCode));
    terminated.countDown();
  }

  public boolean waitFor() {
    try {
      terminated.await();
      return true;
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  public boolean isStartNotified() {
    return started;
  }

  public boolean isProcessTerminated() {
    return terminated.getCount() == 0;
  }

  public @Nullable Integer getExitCode() {
    return exitCode;
  }

  public void destroyProcess() {
    destroyProcessImpl();
  }

  public void detachProcess() {
    detachProcessImpl();
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  /** Whether closing the console ends the process without asking. */
  public boolean isSilentlyDestroyOnClose() {
    return false;
  }

  public abstract @Nullable OutputStream getProcessInput();

  private volatile boolean myTerminating;

  /** Whether the process was asked to end and has not ended yet. */
  public boolean isProcessTerminating() {
    return myTerminating && !isProcessTerminated();
  }

  /** Marks the process as asked to end; the handlers that stop it call this. */
  protected void setProcessTerminating() {
    myTerminating = true;
  }

  /** Tells the listeners that the process goes on without this handler, which is done with it. */
  protected void notifyProcessDetached() {
    for (ProcessListener listener : listeners) listener.processWillTerminate(new ProcessEvent(this, 0), true);
    for (ProcessListener listener : listeners) listener.processTerminated(new ProcessEvent(this, 0));
    terminated.countDown();
  }
}
