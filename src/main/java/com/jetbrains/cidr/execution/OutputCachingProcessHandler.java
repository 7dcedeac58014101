package com.jetbrains.cidr.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A process handler for processes it does not start itself (a build service, a simulator session): text sent before
 * the console is attached (before startNotify) is kept and handed on once it is; later text goes straight through.
 */
public abstract class OutputCachingProcessHandler extends ProcessHandler {
  private final Object myLock = new Object();
  private @Nullable List<Pair<String, Key<?>>> myCachedOutput = new ArrayList<>();
  private final boolean myRequireExplicitQueueFlush;

  protected OutputCachingProcessHandler() {
    this(false);
  }

  /**
   * @param requireExplicitQueueFlush when true, the kept text is handed on only by {@link #flushOutputQueue()}, not at startNotify
   */
  protected OutputCachingProcessHandler(boolean requireExplicitQueueFlush) {
    myRequireExplicitQueueFlush = requireExplicitQueueFlush;
  }

  public void sendText(@NotNull String text, @NotNull Key<?> type) {
    synchronized (myLock) {
      if (myCachedOutput != null) {
        myCachedOutput.add(Pair.create(text, type));
        return;
      }
    }
    notifyTextAvailable(text, type);
  }

  /** Puts the text before all text kept so far; once the kept text is handed on, it goes straight through. */
  public void insertTextIntoQueueBeginning(@NotNull String text, @NotNull Key<?> type) {
    synchronized (myLock) {
      if (myCachedOutput != null) {
        myCachedOutput.add(0, Pair.create(text, type));
        return;
      }
    }
    notifyTextAvailable(text, type);
  }

  @Override
  public void startNotify() {
    super.startNotify();
    if (!myRequireExplicitQueueFlush) flushOutputQueue();
  }

  /** Hands on the text kept so far; later text goes straight through. */
  public void flushOutputQueue() {
    List<Pair<String, Key<?>>> cached;
    synchronized (myLock) {
      cached = myCachedOutput;
      myCachedOutput = null;
    }
    if (cached != null) {
      for (Pair<String, Key<?>> each : cached) {
        notifyTextAvailable(each.first, each.second);
      }
    }
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return null;
  }
}
