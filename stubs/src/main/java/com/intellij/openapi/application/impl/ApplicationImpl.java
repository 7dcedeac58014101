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
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApplicationImpl extends ComponentManagerImpl implements Application {
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });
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
    return isDispatchThread() || myReadActionDepth.get() > 0 || myWriteActionDepth.get() > 0;
  }

  @Override
  public boolean isWriteAccessAllowed() {
    return isDispatchThread() || myWriteActionDepth.get() > 0;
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
    enterWriteAction();
    try {
      return computation.compute();
    }
    finally {
      exitWriteAction();
    }
  }

  /** Enters a write action on this thread, until {@link #exitWriteAction()}: one writer at a time, as the host's write lock; its own thread may enter again. */
  public void enterWriteAction() {
    myWriteLock.lock();
    myWriteActionDepth.set(myWriteActionDepth.get() + 1);
  }

  public void exitWriteAction() {
    myWriteActionDepth.set(myWriteActionDepth.get() - 1);
    myWriteLock.unlock();
  }

  private final java.util.concurrent.locks.ReentrantLock myWriteLock = new java.util.concurrent.locks.ReentrantLock();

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

  /** How many write actions the current thread is inside: write access is allowed there too. */
  private final ThreadLocal<Integer> myWriteActionDepth = ThreadLocal.withInitial(() -> 0);
}
