// Stand-in for the host platform's MergingUpdateQueue: keeps the queued updates by identity; flush() runs them unless suspended.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MergingUpdateQueue implements Disposable {
  public static final JComponent ANY_COMPONENT = null;

  private final String myName;
  private int myMergingTimeSpan;
  private boolean mySuspended;
  private final Map<Object, Update> myUpdates = new LinkedHashMap<>();

  public MergingUpdateQueue(@NotNull String name, int mergingTimeSpan, boolean isActive, @Nullable JComponent modalityStateComponent) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, null, null, true);
  }

  public MergingUpdateQueue(@NotNull String name, int mergingTimeSpan, boolean isActive, @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, parent, null, true);
  }

  public MergingUpdateQueue(@NotNull String name, int mergingTimeSpan, boolean isActive, @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent, @Nullable JComponent activationComponent, boolean executeInDispatchThread) {
    // isActive, both components and executeInDispatchThread are ignored here: no timer or
    // activation runs updates, only flush does, on the caller's thread.
    myName = name;
    myMergingTimeSpan = mergingTimeSpan;
    if (parent != null) Disposer.register(parent, this);
  }

  public synchronized void queue(@NotNull Update update) {
    // Merges by identity alone; unlike the platform queue, pass-through never runs the update at
    // once.
    myUpdates.put(update.getIdentity(), update);
  }

  public synchronized boolean isEmpty() {
    return myUpdates.isEmpty();
  }

  public synchronized void suspend() {
    mySuspended = true;
  }

  public synchronized void resume() {
    mySuspended = false;
  }

  public synchronized boolean isSuspended() {
    return mySuspended;
  }

  public void restartTimer() {
  }

  public synchronized void setMergingTimeSpan(int timeSpan) {
    myMergingTimeSpan = timeSpan;
  }

  public synchronized int getMergingTimeSpan() {
    return myMergingTimeSpan;
  }

  public synchronized void cancelAllUpdates() {
    myUpdates.clear();
  }

  public void flush() {
    List<Update> updates;
    synchronized (this) {
      if (mySuspended) return;
      updates = new ArrayList<>(myUpdates.values());
      myUpdates.clear();
    }
    for (Update update : updates) update.run();
  }

  @Override
  public void dispose() {
    cancelAllUpdates();
  }

  @Override
  public String toString() {
    return myName;
  }

  private boolean myPassThrough;
  private boolean myRestartTimerOnAdd;

  public void setPassThrough(boolean passThrough) {
    myPassThrough = passThrough;
  }

  public boolean isPassThrough() {
    return myPassThrough;
  }

  public @NotNull MergingUpdateQueue setRestartTimerOnAdd(boolean restart) {
    myRestartTimerOnAdd = restart;
    return this;
  }
}
