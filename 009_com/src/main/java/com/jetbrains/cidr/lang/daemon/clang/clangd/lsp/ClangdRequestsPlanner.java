/*
 * Queues client requests for a language server and sends them in order on one worker thread. The
 * worker lets an independent rearrangeable request overtake earlier ones whose interaction is not
 * built yet. Callers add tasks to a shared queue under its lock and wake the worker through a
 * flag-and-monitor signal. The worker also wakes when the periodic timer fires, when a stuck
 * interaction completes, and on waits or stop. On each wake it moves new tasks into its own list
 * and tries to send them in order. Dependency tracking keeps each task behind any earlier unsent
 * task that it conflicts with.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionType;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queues requests for the clangd server and sends them in order, letting only
 * independent rearrangeable requests overtake ones that are not ready yet.
 */
public final class ClangdRequestsPlanner {
  /**
   * Default timer period in seconds. Without an immediate task or another wake-up, a queued task
   * waits until the next tick.
   */
  static final int DEFAULT_PATIENT_SEND_DELAY_SEC = 10;

  private static final Logger LOG = Logger.getInstance(ClangdRequestsPlanner.class.getName());

  @NotNull
  private final ClangServerAccessor myServerAccessor;
  /**
   * All sending happens on this one thread, so sendPending and trySendOne never run at the same
   * time.
   */
  @NotNull
  private final ExecutorService myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("ClangdRequestsPlanner");
  @NotNull
  private final AtomicBoolean myIsStopped = new AtomicBoolean(false);
  /**
   * Shared between callers and the worker, and guarded by synchronizing on itself. Once takeTasks
   * has moved a task out, addTask can no longer supersede it.
   */
  @NotNull
  private final LinkedList<ClangRequestTask> myQueue = new LinkedList<>();
  /**
   * Wake-up flag used as its own monitor. notifyExecutor sets it and waitForEvent clears it, so
   * several notifications before the worker wakes collapse into one pass.
   */
  @NotNull
  private final AtomicBoolean myExecutorMonitor = new AtomicBoolean(false);
  @Nullable
  private final ScheduledFuture<?> myTimerFuture;

  public ClangdRequestsPlanner(@NotNull ClangServerAccessor serverAccessor) {
    this(serverAccessor, DEFAULT_PATIENT_SEND_DELAY_SEC);
  }

  public ClangdRequestsPlanner(@NotNull ClangServerAccessor serverAccessor, int patientSendDelaySeconds) {
    myServerAccessor = serverAccessor;
    myExecutorService.execute(new ExecutorRunnable());
    // A period of zero or less disables the timer. Non-immediate tasks then go out only when some
    // other notification wakes the worker.
    myTimerFuture = patientSendDelaySeconds <= 0 ? null :
                    AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(this::notifyExecutor,
                                                                                            patientSendDelaySeconds,
                                                                                            patientSendDelaySeconds,
                                                                                            TimeUnit.SECONDS);
  }

  @NotNull
  ClangServerAccessor getServerAccessor() {
    return myServerAccessor;
  }

  @NotNull
  Future<Boolean> send(@Nullable ClangInteractionPromise<?> promise) {
    if (promise != null) {
      ClangRequestTask requestTask = createTask(promise);
      addTask(requestTask);
      // immediate tasks wake the executor right away, others wait for the periodic timer
      if (requestTask.isImmediateTask()) {
        notifyExecutor();
      }
      return requestTask.getTaskFuture();
    }
    return CompletableFuture.completedFuture(false);
  }

  /**
   * Posts right away on the caller's thread, skipping the queue, the ordering and the superseding
   * of changes.
   */
  void sendImmediately(@NotNull ClangInteraction request) {
    myServerAccessor.post(request);
  }

  /**
   * Waits until the tasks queued so far are sent to the server
   */
  void waitUntilTasksFinished() {
    assert myServerAccessor.isRunningSynchronously() || !ApplicationManager.getApplication().isWriteAccessAllowed()
           : "Holding write lock here can result in a deadlock, because there could be pending tasks requiring read lock!";

    CompletableFuture<Object> waitFuture = new CompletableFuture<>();

    // The action fires when the server runs this request, and onSkipped covers the case where it
    // is skipped. Either one releases the blocked caller.
    ClangInteraction waitRequest = ClangInteraction.newInteraction(ClangInteractionType.Wait)
      .action((server) -> waitFuture.complete(null))
      .onSkipped(() -> waitFuture.complete(null))
      .create();
    // A non-rearrangeable task depends on every earlier unsent task, so it goes out only after all
    // of them. Every later task is in turn held behind it.
    ClangInteractionPromise<ClangInteraction> waitPromise = new ClangInteractionPromiseImpl.Builder<>(waitRequest)
      .setRearrangeable(false)
      .create();

    addTask(new ClangRequestTask(waitPromise));
    notifyExecutor();
    try {
      // Blocks the calling thread, and any failure is rethrown wrapped in RuntimeException.
      waitFuture.get();
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @NotNull
  CompletableFuture<Integer> stop() {
    // The flag is set before the worker is woken, so the worker's next pass sees it, rejects
    // everything left and ends its loop. shutdown() does not interrupt that pass.
    myIsStopped.set(true);
    if (myTimerFuture != null) {
      myTimerFuture.cancel(true);
    }
    notifyExecutor();
    myExecutorService.shutdown();
    return myServerAccessor.stop();
  }

  @NotNull
  private static ClangRequestTask createTask(@NotNull ClangInteractionPromise<?> clangRequestPromise) {
    // Only Change interactions get the task type that can supersede older changes to the same
    // file.
    switch (clangRequestPromise.getInteractionType()) {
      case Change:
        return new ClangChangeFileTask(clangRequestPromise);
      default:
        return new ClangRequestTask(clangRequestPromise);
    }
  }

  private void addTask(@NotNull ClangRequestTask task) {
    synchronized (myQueue) {
      // The flag is checked under the queue lock. A task therefore is either rejected here or
      // already queued when the stopping worker drains the queue.
      if (myIsStopped.get()) {
        task.onRejected();
        return;
      }
      // Walks back from the tail and stops at the first task that cannot be eaten. With a tail of
      // [change a.cpp v3, change b.cpp v1], a new change a.cpp v5 removes nothing, because b.cpp
      // stops the walk first.
      for (ListIterator<ClangRequestTask> iter = myQueue.listIterator(myQueue.size()); iter.hasPrevious(); ) {
        ClangRequestTask queued = iter.previous();
        if (task.canEat(queued)) {
          queued.onRejected();
          iter.remove();
        }
        else {
          break;
        }
      }
      myQueue.add(task);
    }
  }

  @NotNull
  private List<ClangRequestTask> takeTasks() {
    List<ClangRequestTask> toProcess;
    synchronized (myQueue) {
      // Copies the queue and empties it in one locked step, so a task is never taken twice or
      // lost.
      toProcess = new ArrayList<>(myQueue);
      myQueue.clear();
    }
    return toProcess;
  }

  private void waitForEvent() {
    synchronized (myExecutorMonitor) {
      // Loops to guard against spurious wake-ups. If the thread is interrupted, it logs the
      // interrupt and goes on as if notified.
      while (!myExecutorMonitor.get()) {
        try {
          myExecutorMonitor.wait();
        }
        catch (InterruptedException ex) {
          LOG.warn(ex);
          break;
        }
      }
      myExecutorMonitor.set(false);
    }
  }

  private void notifyExecutor() {
    synchronized (myExecutorMonitor) {
      myExecutorMonitor.set(true);
      myExecutorMonitor.notifyAll();
    }
  }

  /**
   * Collects what the earlier still-unsent tasks of one pass read and write, keyed by URL and then
   * by property. It is rebuilt on every pass.
   */
  private static class DependenciesManager {
    /**
     * Builds a fresh empty set for each new URL key, so URLs never share one set.
     */
    private static final Function<String, Set<ClangProperty>> EMPTY_PROPERTY_SET = u -> EnumSet.noneOf(ClangProperty.class);
    private boolean hasRequests = false;
    private boolean hasNotRearrangeable = false;
    @NotNull
    private final Map<String, Set<ClangProperty>> myReadAccessedProperties = new HashMap<>();
    @NotNull
    private final Map<String, Set<ClangProperty>> myWriteAccessedProperties = new HashMap<>();


    void mergeNext(@NotNull ClangInteractionPromise<?> promise) {
      if (!promise.isRearrangeable()) {
        hasNotRearrangeable = true;
      }
      List<Pair<String, ClangProperty>> readProperties = promise.getReadProperties();
      if (readProperties != null) {
        for (Pair<String, ClangProperty> urlAndProperty : readProperties) {
          Set<ClangProperty> properties = myReadAccessedProperties.computeIfAbsent(urlAndProperty.first, EMPTY_PROPERTY_SET);
          properties.add(urlAndProperty.second);
        }
      }
      List<Pair<String, ClangProperty>> writeProperties = promise.getWrittenProperties();
      if (writeProperties != null) {
        for (Pair<String, ClangProperty> urlAndProperty : writeProperties) {
          Set<ClangProperty> properties = myWriteAccessedProperties.computeIfAbsent(urlAndProperty.first, EMPTY_PROPERTY_SET);
          properties.add(urlAndProperty.second);
        }
      }
      hasRequests = true;
    }

    /**
     * A task must stay behind earlier unsent ones in four cases: it is not rearrangeable and any
     * earlier task exists, any earlier task is not rearrangeable, it reads a property an earlier
     * task writes, or it writes one an earlier task reads or writes. Two reads never conflict.
     */
    boolean isDependent(@NotNull ClangInteractionPromise<?> promise) {
      if (hasRequests && !promise.isRearrangeable()) return true;
      if (hasNotRearrangeable) return true;
      if (promise.getReadProperties() != null) {
        for (Pair<String, ClangProperty> urlAndProperty : promise.getReadProperties()) {
          Set<ClangProperty> writeProperties = myWriteAccessedProperties.get(urlAndProperty.first);
          if (writeProperties != null && writeProperties.contains(urlAndProperty.second)) return true;
        }
      }
      if (promise.getWrittenProperties() != null) {
        for (Pair<String, ClangProperty> urlAndProperty : promise.getWrittenProperties()) {
          Set<ClangProperty> readProperties = myReadAccessedProperties.get(urlAndProperty.first);
          if (readProperties != null && readProperties.contains(urlAndProperty.second)) return true;
          Set<ClangProperty> writeProperties = myWriteAccessedProperties.get(urlAndProperty.first);
          if (writeProperties != null && writeProperties.contains(urlAndProperty.second)) return true;
        }
      }
      return false;
    }
  }

  private class ExecutorRunnable implements Runnable {
    /**
     * Compared by identity, so each stuck task gets only one completion callback across passes.
     */
    @NotNull
    private final Set<ClangRequestTask> myKnownStuckTasks = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void run() {
      try {
        LinkedList<ClangRequestTask> executorQueue = new LinkedList<>();
        while (true) {
          waitForEvent();

          // Tasks still in the worker's list and tasks queued since the last pass are all rejected
          // before the loop ends.
          if (myIsStopped.get()) {
            executorQueue.addAll(takeTasks());
            for (ClangRequestTask task : executorQueue) {
              task.onRejected();
            }
            break;
          }

          List<ClangRequestTask> newTasks = takeTasks();
          executorQueue.addAll(newTasks);
          if (LOG.isTraceEnabled()) {
            LOG.trace("Taken " + newTasks.size() + " new tasks to execute. Total tasks pool is " + executorQueue.size());
          }

          // The iterator removes sent tasks from executorQueue. Tasks that are not ready or are
          // held back stay there for the next wake-up.
          List<ClangRequestTask> stuckTasks = sendPending(executorQueue.iterator());

          if (stuckTasks != null) {
            assert !executorQueue.isEmpty();
            for (ClangRequestTask stuckTask : stuckTasks) {
              if (!myKnownStuckTasks.contains(stuckTask)) {
                myKnownStuckTasks.add(stuckTask);
                // A stuck interaction wakes the worker when it completes, so its task is retried
                // without waiting for the timer.
                stuckTask.getRequestPromise().getInteraction().whenComplete((res, resEx) -> notifyExecutor());
              }
            }
          }

          // A task counts as ready once its interaction is done. trySendOne then gets its value
          // without timing out, so the task cannot become stuck again and is dropped from the set.
          myKnownStuckTasks.removeIf(ClangRequestTask::isReady);
          if (LOG.isTraceEnabled()) {
            LOG.trace("Currently there are " + myKnownStuckTasks.size() + " known stuck tasks");
          }

        }
      }
      catch (Throwable ex) {
        // Any throwable ends the loop, and the tasks left are then neither sent nor rejected.
        LOG.error(ex);
      }
    }

    /**
     * @return list of stuck requests, or null if there are none
     */
    @Nullable
    private List<ClangRequestTask> sendPending(@NotNull Iterator<ClangRequestTask> iterator) {
      List<ClangRequestTask> stuckRequests = null;

      // Example: [A not ready, writes (u, P); B reads (u, P); C has no properties]. A is stuck and
      // merged, B depends on A and is kept, and C is sent. The method returns [A].
      DependenciesManager dependencies = new DependenciesManager();
      while (iterator.hasNext()) {
        ClangRequestTask task = iterator.next();

        // Held-back tasks are merged too, so later tasks that conflict with them also wait. Only
        // tasks that timed out are reported as stuck.
        if (dependencies.isDependent(task.getRequestPromise())) {
          dependencies.mergeNext(task.getRequestPromise());
          continue;
        }

        if (trySendOne(task)) {
          iterator.remove();
        }
        else {
          dependencies.mergeNext(task.getRequestPromise());
          if (stuckRequests == null) {
            stuckRequests = new ArrayList<>();
          }
          stuckRequests.add(task);
        }
      }

      return stuckRequests;
    }


    /**
     * @return true if the task was sent or rejected, false if its request is not ready yet
     */
    private boolean trySendOne(@NotNull ClangRequestTask task) {
      CompletableFuture<? extends ClangInteraction> futureRequest = task.getRequestPromise().getInteraction();
      try {
        // Waits up to 100 ms, which blocks the single worker for each task that is not ready.
        ClangInteraction request = futureRequest.get(100, TimeUnit.MILLISECONDS);
        // A null interaction or a future the caller has cancelled is rejected instead of posted.
        if (request == null || task.getTaskFuture().isCancelled()) {
          task.onRejected();
        }
        else {
          CompletableFuture<Boolean> post = myServerAccessor.post(request);
          if (post == null) {
            task.onRejected();
          }
          else {
            // The task future is passed to ClangUtils.tie together with the post future.
            ClangUtils.tie(task.getTaskFuture(), post);
          }
        }
      }
      catch (TimeoutException ex) {
        // The only path that returns false. The task stays queued and is reported as stuck.
        return false;
      }
      catch (CancellationException ex) {
        task.onRejected();
      }
      catch (ExecutionException ex) {
        // A cause that is a ControlFlowException is not logged, but the task is rejected either
        // way.
        if (!(ex.getCause() instanceof ControlFlowException)) {
          LOG.warn(ex);
        }
        task.onRejected();
      }
      catch (Throwable thr) {
        LOG.warn(thr);
        task.onRejected();
      }
      return true;
    }
  }

  private static class ClangChangeFileTask extends ClangRequestTask {
    ClangChangeFileTask(@NotNull ClangInteractionPromise<?> requestPromise) {
      super(requestPromise);
      assert requestPromise.getInteractionType() == ClangInteractionType.Change;
    }

    @Override
    protected boolean canEat(@NotNull ClangRequestTask other) {
      if (!(other instanceof ClangChangeFileTask)) {
        return false;
      }
      // Both interactions must already be done to compare their URLs and versions. If either is
      // not, nothing is superseded.
      if (myRequestPromise.getInteraction().isDone() && other.myRequestPromise.getInteraction().isDone()) {
        ClangInteraction request = ClangUtils.getIfCompletedNormally(myRequestPromise.getInteraction());
        ClangInteraction otherRequest = ClangUtils.getIfCompletedNormally(other.myRequestPromise.getInteraction());
        assert request instanceof ClangChangeNotification && otherRequest instanceof ClangChangeNotification;
        ClangChangeNotification change = (ClangChangeNotification)request;
        ClangChangeNotification otherChange = (ClangChangeNotification)otherRequest;
        // Eats an older change to the same URL whose version is not above its own. For a.cpp,
        // version 5 eats versions 4 and 5, but not version 6.
        return change.getUrl().contentEquals(otherChange.getUrl()) && change.getVersion() >= otherChange.getVersion();
      }
      return false;
    }
  }

  private static class ClangRequestTask {
    @NotNull
    private final CompletableFuture<Boolean> myTaskFuture = new CompletableFuture<>();
    @NotNull
    protected final ClangInteractionPromise<?> myRequestPromise;

    ClangRequestTask(@NotNull ClangInteractionPromise<?> requestPromise) {
      myRequestPromise = requestPromise;
    }

    @NotNull
    private ClangInteractionPromise<?> getRequestPromise() {
      return myRequestPromise;
    }

    @NotNull
    private CompletableFuture<Boolean> getTaskFuture() {
      return myTaskFuture;
    }

    protected boolean isImmediateTask() {
      return myRequestPromise.isImmediate();
    }

    /**
     * Done also includes completing exceptionally or being cancelled.
     */
    protected final boolean isReady() {
      return myRequestPromise.getInteraction().isDone();
    }

    protected boolean canEat(@NotNull ClangRequestTask other) {
      return false;
    }

    /**
     * Completes the task future with false, which has no effect if it is already completed. It
     * then notifies the built request, when ClangUtils.getIfCompletedNormally yields one, and runs
     * the promise's rejected handler if one exists.
     */
    protected void onRejected() {
      myTaskFuture.complete(false);
      ClangInteraction request = ClangUtils.getIfCompletedNormally(myRequestPromise.getInteraction());
      if (request != null) {
        request.onRejected();
      }

      Runnable rejectedHandler = myRequestPromise.getRejectedHandler();
      if (rejectedHandler != null) {
        rejectedHandler.run();
      }
    }
  }
}
