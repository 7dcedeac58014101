/*
 * Holds what is known of one debuggee thread: a numeric id, optional state, work queue, name,
 * system thread id and queue name, plus a frozen flag. Shorter constructors chain into the
 * five-argument one, which sets every final field; overloads with a frozen flag or queue name set
 * those afterwards, and int-id overloads widen the id to long. Equality rests on the id alone.
 */
package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A debuggee thread as the debugger driver reports it.
 */
public class LLThread {
  /**
   * isStopped compares the state with this exact, case-sensitive string.
   */
  public static final String STOPPED = "STOPPED";

  private final long myId;
  private final @Nullable String myState;
  private final @Nullable String myWorkQueue;
  private final @Nullable String myName;
  private final @Nullable String myTid;
  /**
   * The only field a setter changes, and volatile so a flag set on one thread is seen on others
   * without locking.
   */
  private volatile boolean myFrozen;

  public LLThread(long id, @Nullable String state, @Nullable String workQueue) {
    this(id, state, workQueue, null);
  }

  public LLThread(long id, @Nullable String state, @Nullable String workQueue, @Nullable String name) {
    this(id, state, workQueue, name, null);
  }

  public LLThread(long id, @Nullable String state, @Nullable String workQueue, @Nullable String name, @Nullable String tid) {
    myId = id;
    myState = state;
    myWorkQueue = workQueue;
    myName = name;
    myTid = tid;
  }

  public long getId() {
    return myId;
  }

  public @Nullable String getState() {
    return myState;
  }

  public boolean isStopped() {
    // The constant comes first, so a null state gives false instead of throwing.
    return STOPPED.equals(myState);
  }

  public @Nullable String getWorkQueue() {
    return myWorkQueue;
  }

  public @Nullable String getName() {
    return myName;
  }

  /**
   * The system thread id, when the driver knows it.
   */
  public @Nullable String getTid() {
    return myTid;
  }

  public boolean isFrozen() {
    return myFrozen;
  }

  public void setFrozen(boolean frozen) {
    myFrozen = frozen;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so a subclass never equals a plain LLThread with the same
    // id.
    if (o == null || getClass() != o.getClass()) return false;
    // Only the id counts, so two reports of thread 5 with different states are equal.
    return myId == ((LLThread)o).myId;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myId);
  }

  @Override
  public @NotNull String toString() {
    // For example, id 5, name main and state STOPPED give "Thread 5 main (STOPPED)"; null parts
    // are left out.
    return "Thread " + myId + (myName != null ? " " + myName : "") + (myState != null ? " (" + myState + ")" : "");
  }

  public LLThread(long id, @Nullable String state, @Nullable String workQueue, @Nullable String name, @Nullable String tid,
                  boolean frozen) {
    this(id, state, workQueue, name, tid);
    myFrozen = frozen;
  }

  /**
   * A thread with its {@code queueName} (the dispatch queue it runs, where the engine reports one) and whether it is frozen.
   */
  public LLThread(long id, @Nullable String state, @Nullable String workQueue, @Nullable String name, @Nullable String tid,
                  @Nullable String queueName, boolean frozen) {
    this(id, state, workQueue, name, tid);
    myQueueName = queueName;
    myFrozen = frozen;
  }

  /**
   * Not final because only the seven-argument constructors assign it; every other constructor
   * leaves it null.
   */
  private @Nullable String myQueueName;

  public @Nullable String getQueueName() {
    return myQueueName;
  }

  public LLThread(int id, @Nullable String state, @Nullable String workQueue, @Nullable String name, @Nullable String tid) {
    this((long)id, state, workQueue, name, tid);
  }

  public LLThread(int id, @Nullable String state, @Nullable String workQueue, @Nullable String name, @Nullable String tid,
                  @Nullable String queueName, boolean frozen) {
    this((long)id, state, workQueue, name, tid, queueName, frozen);
  }
}
