// Stand-in for the host platform's application: one thread plays the event dispatch thread (a thread waiting in
// invokeAndWait plays it for the runnable it hands over), and read and write actions run in place, one write action at
// a time; read access is allowed on that thread and inside read, write and event-thread actions only.
package com.intellij.openapi.application.impl;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ApplicationImpl extends ComponentManagerImpl implements Application {
  private final ExecutorService pool = com.intellij.util.concurrency.AppExecutorUtil.newPool("ApplicationImpl pooled thread");
  private final Thread dispatchThread = Thread.currentThread();

  public ApplicationImpl(@NotNull List<PluginDescriptorLoader.ListenerEntry> listeners) {
    super(listeners);
  }

  @Override
  protected Service.Level getLevel() {
    return Service.Level.APP;
  }

  @Override
  public void invokeLater(@NotNull Runnable runnable) {
    runInReadAction(runnable);
  }

  /** How deep the current thread is in runnables it runs for the event thread (invokeAndWait): it is that thread meanwhile. */
  private final ThreadLocal<Integer> myDispatchDepth = ThreadLocal.withInitial(() -> 0);

  /** As the host runs it on the event thread while the caller waits: here the waiting caller runs it as the event thread. */
  @Override
  public void invokeAndWait(@NotNull Runnable runnable) {
    myDispatchDepth.set(myDispatchDepth.get() + 1);
    try {
      runInReadAction(runnable);
    }
    finally {
      myDispatchDepth.set(myDispatchDepth.get() - 1);
    }
  }

  @Override
  public boolean isDispatchThread() {
    return Thread.currentThread() == dispatchThread || myDispatchDepth.get() > 0;
  }

  @Override
  public void assertIsDispatchThread() {
  }

  @Override
  public boolean isReadAccessAllowed() {
    return isDispatchThread() || myReadActionDepth.get() > 0 || myThreadWriteAction.containsKey(Thread.currentThread());
  }

  @Override
  public boolean isWriteAccessAllowed() {
    return isDispatchThread() || myThreadWriteAction.containsKey(Thread.currentThread());
  }

  @Override
  public boolean isWriteActionInProgress() {
    synchronized (myThreadWriteAction) {
      return myWriteActionOwner != null;
    }
  }

  @Override
  public void runReadAction(@NotNull Runnable action) {
    runInReadAction(action);
  }

  @Override
  public <T> T runReadAction(@NotNull Computable<T> computation) {
    return runReadAction((ThrowableComputable<T, RuntimeException>)computation::compute);
  }

  @Override
  public <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> computation) throws E {
    myReadActionDepth.set(myReadActionDepth.get() + 1);
    try {
      return computation.compute();
    }
    finally {
      myReadActionDepth.set(myReadActionDepth.get() - 1);
    }
  }

  /** Runs the action with read access: the event thread's work (run in place here) has it too, as in the host. */
  private void runInReadAction(@NotNull Runnable action) {
    runReadAction((ThrowableComputable<Object, RuntimeException>)() -> {
      action.run();
      return null;
    });
  }

  @Override
  public void runWriteAction(@NotNull Runnable action) {
    runWriteAction((Computable<Object>)() -> {
      action.run();
      return null;
    });
  }

  @Override
  public <T> T runWriteAction(@NotNull Computable<T> computation) {
    WriteActionHold hold = enterWriteAction(Thread.currentThread());
    try {
      return computation.compute();
    }
    finally {
      exitWriteAction(hold);
    }
  }

  /** A write action's hold of the write lock, entered on a thread and let go once, from whichever thread lets it go. */
  public static final class WriteActionHold {
    private final Thread thread = Thread.currentThread();
    private final Object outer;
    private boolean released;

    private WriteActionHold(Object outer) {
      this.outer = outer;
    }
  }

  /**
   * Enters the write action {@code action} on this thread (the one the thread already runs in, if any), waiting while
   * another one holds the write lock: one write action at a time, as the host's write lock. The lock belongs to the
   * write action, not to a thread: a suspending one holds it on whichever thread runs it.
   */
  public WriteActionHold enterWriteAction(@NotNull Object action) {
    Thread thread = Thread.currentThread();
    boolean interrupted = false;
    synchronized (myThreadWriteAction) {
      Object outer = myThreadWriteAction.get(thread);
      Object owner = outer != null ? outer : action;
      while (myWriteActionOwner != null && myWriteActionOwner != owner) {
        try {
          myThreadWriteAction.wait();
        }
        catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) thread.interrupt();
      myWriteActionOwner = owner;
      myWriteActionHolds++;
      myThreadWriteAction.put(thread, owner);
      return new WriteActionHold(outer);
    }
  }

  /** Lets go of what {@link #enterWriteAction} took; a hold let go already is ignored. */
  public void exitWriteAction(@NotNull WriteActionHold hold) {
    synchronized (myThreadWriteAction) {
      if (hold.released) return;
      hold.released = true;
      if (hold.outer == null) myThreadWriteAction.remove(hold.thread);
      else myThreadWriteAction.put(hold.thread, hold.outer);
      if (--myWriteActionHolds == 0) {
        myWriteActionOwner = null;
        myThreadWriteAction.notifyAll();
      }
    }
  }

  /** The write action holding the write lock, and how many holds of it are not let go yet. */
  private Object myWriteActionOwner;
  private int myWriteActionHolds;

  /** The write action each thread runs in: write access is allowed there, and the thread enters it again without waiting. */
  private final java.util.Map<Thread, Object> myThreadWriteAction = new java.util.concurrent.ConcurrentHashMap<>();

  @Override
  public @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action) {
    return pool.submit(action);
  }

  @Override
  public <T> @NotNull Future<T> executeOnPooledThread(@NotNull Callable<T> action) {
    return pool.submit(action);
  }

  @Override
  public boolean isUnitTestMode() {
    return false;
  }

  @Override
  public boolean isHeadlessEnvironment() {
    return true;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public boolean isCommandLine() {
    return true;
  }

  @Override
  public void dispose() {
    // As the host at exit: background tasks under way get a moment to finish, then are stopped.
    pool.shutdown();
    try {
      pool.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
      var shared = (java.util.concurrent.ThreadPoolExecutor)com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService();
      for (long end = System.currentTimeMillis() + 10_000; shared.getActiveCount() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(50);
    }
    catch (InterruptedException ignored) {
    }
    super.dispose();
    pool.shutdownNow();
  }

  private final List<com.intellij.openapi.application.ApplicationListener> applicationListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  @Override
  public void addApplicationListener(@NotNull com.intellij.openapi.application.ApplicationListener listener, @NotNull com.intellij.openapi.Disposable parent) {
    applicationListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parent, () -> applicationListeners.remove(listener));
  }

  /** How many read actions (or event-thread runnables) the current thread is inside: read access is allowed there. */
  private final ThreadLocal<Integer> myReadActionDepth = ThreadLocal.withInitial(() -> 0);

}
