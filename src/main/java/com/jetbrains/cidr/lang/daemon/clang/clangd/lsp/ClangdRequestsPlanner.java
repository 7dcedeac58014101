package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestType;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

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
 * Queues requests for clangd and sends them from one worker thread, keeping their order only where
 * it matters. send wraps a promise in a task and appends it to myQueue, where a newer Change task
 * removes older Changes of the same file at the tail. The worker sleeps in waitForEvent until
 * notifyExecutor raises the flag: on an immediate task, a timer tick, stop, or a stuck request
 * completing. It then drains myQueue into its own list and sends each task whose request resolves
 * and that DependenciesManager does not hold back. Unsent tasks wait for the next pass; stop
 * rejects them all.
 */
public final class ClangdRequestsPlanner {
  @NotNull
  private final ClangServerAccessor myServerAccessor;
  /**
   * With a single thread, the worker loop never runs twice at once, and its local task list needs
   * no lock.
   */
  @NotNull
  private final ExecutorService myExecutorService =
          ConcurrencyUtil.newSingleThreadExecutor("ClangdRequestsPlanner");
  @NotNull
  private final AtomicBoolean myIsStopped = new AtomicBoolean(false);

  /**
   * Shared between callers of addTask and the worker, and guarded by synchronizing on the list
   * itself.
   */
  @NotNull
  private final LinkedList<ClangRequestTask> myQueue = new LinkedList<>();
  /**
   * Serves both as a wake-up flag and as the monitor for wait/notifyAll; the flag keeps a notify
   * that comes before the wait from being lost.
   */
  @NotNull
  private final AtomicBoolean myExecutorMonitor = new AtomicBoolean(false);

  /**
   * Periodically wakes up the {@link #myExecutorService executor} so that pending tasks are retried.
   */
  @Nullable
  private final ScheduledFuture<?> myTimerFuture;

  /**
   * With this default, the worker wakes every 10 seconds even with no new events. A value of 0 or
   * less disables the timer, so queued non-immediate tasks then wait for some other wake-up.
   */
  static final int DEFAULT_PATIENT_SEND_DELAY_SEC = 10;

  private static final Logger LOG =
          Logger.getInstance(ClangdRequestsPlanner.class.getName());


  public ClangdRequestsPlanner(@NotNull ClangServerAccessor serverAccessor) {
    this(serverAccessor, DEFAULT_PATIENT_SEND_DELAY_SEC);
  }

  public ClangdRequestsPlanner(@NotNull ClangServerAccessor serverAccessor,
                               int patientSendDelaySeconds) {
    this.myServerAccessor = serverAccessor;
    // The worker starts at construction and runs until stop; there is no separate start call.
    myExecutorService.submit(new ExecutorRunnable());
    myTimerFuture = patientSendDelaySeconds > 0
            ? AppExecutorUtil.getAppScheduledExecutorService()
              .scheduleWithFixedDelay(this::notifyExecutor,
                                      patientSendDelaySeconds,
                                      patientSendDelaySeconds,
                                      TimeUnit.SECONDS)
            : null;
  }

  @NotNull
  ClangServerAccessor getServerAccessor() {
    return myServerAccessor;
  }

  @NotNull
  Future<Boolean> send(@Nullable ClangRequestPromise promise) {
    if (promise != null) {
      @NotNull ClangRequestTask requestTask = createTask(promise);
      addTask(requestTask);

      // Non-immediate tasks are only queued; they go out on the next wake-up, from the timer or
      // another event.
      if (requestTask.isImmediateTask()) {
        notifyExecutor();
      }

      // The future completes true once the request is posted to the server, and false if the task
      // is rejected, eaten by a newer task, or left over at stop.
      return requestTask.getTaskFuture();
    }
    else {
      // A null promise means there is nothing to send, and it is reported as not sent.
      return CompletableFuture.completedFuture(false);
    }
  }

  void sendImmediately(@NotNull ClangRequest request) {
    // Bypasses the queue and all of its ordering.
    myServerAccessor.post(request);
  }

  /**
   * The workspace interactions sent through this planner act on.
   */
  @NotNull
  private ClangRemoteWorkspace myRemoteWorkspace = new ClangRemoteWorkspace();

  void setRemoteWorkspace(@NotNull ClangRemoteWorkspace workspace) {
    myRemoteWorkspace = workspace;
  }

  /**
   * Posts the interaction at once; a server that is stopped rejects it.
   */
  void sendImmediately(@NotNull ClangInteraction interaction) {
    // A null result from post is taken as the sign that the interaction was rejected.
    if (myServerAccessor.post(interaction.withWorkspace(myRemoteWorkspace)) == null) {
      interaction.onRejected();
    }
  }

  void waitUntilTasksFinished() {
    assert myServerAccessor.isRunningSynchronously()
                         || !ApplicationManager.getApplication().isWriteAccessAllowed()
            : "Holding write lock here can result in a deadlock, because there could be pending " +
              "tasks requiring read lock!";

    final CompletableFuture<Object> waitFuture = new CompletableFuture<>();
    final ClangRequest waitRequest = ClangRequest.newRequest(ClangRequestType.Wait)
                                     .action((ClangServer server) -> {
                                       waitFuture.complete(null);
                                     })
                                     .onSkipped(() -> waitFuture.complete(null))
                                     .create();
    // The wait request is not rearrangeable, so DependenciesManager holds it back while any
    // earlier task in the pass is held. While it is held, every task after it is held too. The
    // wait therefore runs only after every earlier queued task was sent or rejected.
    final ClangRequestPromise waitPromise = new ClangRequestPromiseImpl.Builder(waitRequest)
            .setRearrangeable(false)
            .create();

    addTask(new ClangRequestTask(waitPromise));
    notifyExecutor();
    try {
      // Blocks the caller. The future completes when the server runs the wait action or reports it
      // skipped, and any failure is rethrown unchecked.
      waitFuture.get();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @NotNull
  CompletableFuture<Integer> stop() {
    // Set first, so addTask rejects anything arriving from now on, and the woken worker rejects
    // what is left instead of sending it.
    myIsStopped.set(true);
    if (myTimerFuture != null) myTimerFuture.cancel(true);
    // to complete running worker thread
    notifyExecutor();
    // After shutdown the executor takes no new work but lets the worker finish its rejection pass.
    myExecutorService.shutdown();

    // request planner is primarily stopped by stopping the server accessor
    return myServerAccessor.stop();
  }

  @NotNull
  private static ClangRequestTask createTask(@NotNull ClangRequestPromise clangRequestPromise) {
    // Only Change requests get a task that can eat older ones; every other type uses the base
    // task, whose canEat is always false.
    switch (clangRequestPromise.getRequestType()) {
      case Change: return new ClangChangeFileTask(clangRequestPromise);
    }

    return new ClangRequestTask(clangRequestPromise);
  }

  private void addTask(@NotNull ClangRequestTask task) {
    synchronized (myQueue) {
      if (myIsStopped.get()) {
        task.onRejected();
        return;
      }
      // EXAMPLE
      // Initially the queue can look like:
      //   Change(filename: test.cpp, version: 1)
      //   Change(filename: test.cpp, version: 2)
      //   Change(filename: test.cpp, version: 3)
      //   Change(filename: test.cpp, version: 4)
      // Then when new tasks appears, for example
      //   Change(filename: test.cpp, version: 5)
      //   Completion(filename: test.cpp, point: 100)
      // then we should try to eat earlier ones by the new tasks,
      // i.e. the Change with version: 5 replaces all the earlier Changes of the same file.

      @NotNull ListIterator<ClangRequestTask> iterator = myQueue.listIterator(myQueue.size());
      // The scan runs from the tail and stops at the first task it can't eat, so only a run of
      // tasks at the end is removed. For example, with queue [Change v1, Completion] and a new
      // Change v2, Completion is not eaten, the scan stops, and v1 stays queued.
      while (iterator.hasPrevious()) {
        ClangRequestTask queued = iterator.previous();
        if (task.canEat(queued)) {
          // Eaten tasks are rejected, so their futures complete false and their files' operations
          // are finished.
          queued.onRejected();
          iterator.remove();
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
      // The queue is copied and cleared under the lock, so callers of addTask wait only for the
      // copy, not for the sending.
      toProcess = new ArrayList<>(myQueue);
      myQueue.clear();
    }
    return toProcess;
  }

  private void waitForEvent() {
    synchronized (myExecutorMonitor) {
      // The loop guards against spurious wake-ups by waiting until the flag is really raised.
      while (!myExecutorMonitor.get()) {
        try {
          myExecutorMonitor.wait();
        } catch (InterruptedException ex) {
          LOG.warn(ex);
          // On interrupt the wait ends early and the flag is cleared below, so the worker still
          // runs one pass.
          break;
        }
      }
      // Clearing the flag consumes the event, so several notifications before this point collapse
      // into one pass.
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
   * Collects what the tasks held back in the current pass read and write, keyed by file, so later
   * tasks in the same pass can't overtake them.
   */
  private static class DependenciesManager {
    private static final Function<String, Set<ClangProperty>> EMPTY_PROPERTY_SET
            = u -> EnumSet.noneOf(ClangProperty.class);

    /**
     * Set only by mergeNext, so it means some earlier task in this pass was held back, not merely
     * that some task was seen.
     */
    private boolean hasRequests = false;
    private boolean hasNotRearrangeable = false;
    @NotNull
    private final Map<String, Set<ClangProperty>> myReadAccessedProperties = new HashMap<>();
    @NotNull
    private final Map<String, Set<ClangProperty>> myWriteAccessedProperties = new HashMap<>();

    void mergeNext(@NotNull ClangRequestPromise promise) {
      if (!promise.isRearrangeable()) {
        hasNotRearrangeable = true;
      }

      List<Pair<String, ClangProperty>> readProperties = promise.getReadProperties();
      if (readProperties != null) {
        for (Pair<String, ClangProperty> pair : readProperties) {
          // Each key gets its own empty EnumSet on first use.
          Set<ClangProperty> properties = myReadAccessedProperties.computeIfAbsent(pair.first,
                                                                                   EMPTY_PROPERTY_SET);
          properties.add(pair.second);
        }
      }

      List<Pair<String, ClangProperty>> writeProperties = promise.getWrittenProperties();
      if (writeProperties != null) {
        for (Pair<String, ClangProperty> pair : writeProperties) {
          Set<ClangProperty> properties = myWriteAccessedProperties.computeIfAbsent(pair.first,
                                                                                    EMPTY_PROPERTY_SET);
          properties.add(pair.second);
        }
      }

      hasRequests = true;
    }

    /**
     * If returns true, sending the given promise to the server will potentially break
     * the order of requests sent to server. Should not send (now or later).
     * <p>But if it returns false, the promise can be safely sent to the server.
     * <p>The following cases are processed:
     * <ul>
     * <li>Previous requests must be executed in-order, this request shouldn't get ahead
     * <li>The requested data can change as a result of a sent (but not responded yet) notification
     * <li>This request modifies some data used by previous or pending requests, based on previous data
     * </ul>
     * It's the responsibility of the promise's producer to provide correct access-map.
     *
     * @param promise new promise to be queued or sent to server
     * @return whether the given promise is dependent from previous requests
     */
    boolean isDependent(@NotNull ClangRequestPromise promise) {
      if (hasRequests && !promise.isRearrangeable()) {
        return true;
      }
      if (hasNotRearrangeable) {
        // Process the requests in-order.
        return true;
      }

      // This is the read-after-write case. For example, if a held task writes (a.cpp, P), a task
      // reading (a.cpp, P) is held too, while one reading (b.cpp, P) may go.
      if (promise.getReadProperties() != null) {
        for (Pair<String, ClangProperty> pair : promise.getReadProperties()) {
          Set<ClangProperty> writeProperties = myWriteAccessedProperties.get(pair.first);
          if (writeProperties != null && writeProperties.contains(pair.second)) return true;
        }
      }

      if (promise.getWrittenProperties() != null) {
        // Write-after-read and write-after-write on the same file key and property are held back
        // as well.
        for (Pair<String, ClangProperty> pair : promise.getWrittenProperties()) {
          Set<ClangProperty> readProperties = myReadAccessedProperties.get(pair.first);
          if (readProperties != null && readProperties.contains(pair.second)) return true;
          Set<ClangProperty> writeProperties = myWriteAccessedProperties.get(pair.first);
          if (writeProperties != null && writeProperties.contains(pair.second)) return true;
        }
      }

      return false;
    }
  }

  private class ExecutorRunnable implements Runnable {
    @NotNull
    private final Set<ClangRequestTask> myKnownStuckTasks =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void run() {
      try {
        // A worker-local list kept across passes. Tasks leave it only when sent or rejected, so
        // unsent tasks keep their place ahead of newer ones.
        final LinkedList<ClangRequestTask> executorQueue = new LinkedList<>();

        while (true) {
          waitForEvent();

          if (myIsStopped.get()) {
            // Reject the remaining tasks
            executorQueue.addAll(takeTasks());
            for (ClangRequestTask task : executorQueue) {
              task.onRejected();
            }
            return;
          }

          @NotNull List<ClangRequestTask> newTasks = takeTasks();
          executorQueue.addAll(newTasks);

          if (LOG.isTraceEnabled()) {
            LOG.trace("Taken " + newTasks.size()
                      + " new tasks to execute. Total tasks pool is " + executorQueue.size());
          }

          // Returns null when no task timed out; otherwise it lists the tasks whose request was
          // not ready within the wait.
          @Nullable List<ClangRequestTask> stuckTasks = sendPending(executorQueue.iterator());

          if (stuckTasks != null) {
            assert !executorQueue.isEmpty();
            for (ClangRequestTask stuckTask : stuckTasks) {
              // The identity set makes each stuck task register only one completion callback,
              // however many passes it stays stuck.
              if (!myKnownStuckTasks.contains(stuckTask)) {
                myKnownStuckTasks.add(stuckTask);
                stuckTask.getRequestPromise().getRequest()
                        .whenComplete((res, resEx) -> {
                          // Wakes the worker as soon as the request resolves, instead of waiting
                          // for the timer.
                          notifyExecutor();
                        });
              }
            }
          }

          // Tasks whose request future is done no longer need tracking, because their callback has
          // already fired.
          myKnownStuckTasks.removeIf(ClangRequestTask::isReady);

          if (LOG.isTraceEnabled()) {
            LOG.trace("Currently there are " + myKnownStuckTasks.size()
                      + " known stuck tasks");
          }
        }
      }
      catch (Throwable ex) {
        // An unexpected throwable ends the loop and is only logged.
        LOG.error(ex);
      }
    }

    @Nullable
    private List<ClangRequestTask> sendPending(@NotNull Iterator<ClangRequestTask> iterator) {
      @Nullable List<ClangRequestTask> stuckRequests = null;
      @NotNull DependenciesManager dependencies = new DependenciesManager();

      while (iterator.hasNext()) {
        @NotNull ClangRequestTask task = iterator.next();

        // A held task is merged, so any task behind it that touches the same data is held as well.
        if (dependencies.isDependent(task.getRequestPromise())) {
          dependencies.mergeNext(task.getRequestPromise());
        }
        else if (!trySendOne(task)) {
          // A stuck task is merged like a dependent one, since it must still go out before later
          // conflicting tasks.
          dependencies.mergeNext(task.getRequestPromise());
          if (stuckRequests == null) {
            stuckRequests = new ArrayList<>();
          }
          stuckRequests.add(task);
        }
        else {
          // Only tasks that trySendOne handled, by sending or rejecting them, leave the worker's
          // list.
          iterator.remove();
        }
      }

      return stuckRequests;
    }

    private boolean trySendOne(@NotNull ClangRequestTask task) {
      final CompletableFuture<? extends ClangRequest> futureRequest =
              task.getRequestPromise().getRequest();

      try {
        // Waits at most 100 ms, so that one slow promise does not block the pass; a timeout marks
        // the task as stuck.
        ClangRequest request = futureRequest.get(100, TimeUnit.MILLISECONDS);
        // A request that resolves to null has nothing to send and is rejected, but still counts as
        // handled.
        if (request != null) {
          myServerAccessor.post(request);
          task.getTaskFuture().complete(true);
        }
        else {
          task.onRejected();
        }
        return true;
      }
      catch (TimeoutException ex) {
        return false;
      }
      catch (CancellationException ex) {
        task.onRejected();
        return true;
      }
      catch (ExecutionException ex) {
        // Causes of type ControlFlowException are rejected without a log entry; all other causes
        // are logged.
        if (!(ex.getCause() instanceof ControlFlowException)) {
          LOG.warn(ex);
        }
        task.onRejected();
        return true;
      }
      catch (Throwable thr) {
        LOG.warn(thr);
        task.onRejected();
        return true;
      }
    }
  }

  private static class ClangChangeFileTask extends ClangRequestTask {

    ClangChangeFileTask(@NotNull ClangRequestPromise requestPromise) {
      super(requestPromise);
      assert requestPromise.getRequestType() == ClangRequestType.Change;
      // Exactly one associated file is required, because canEat compares only the first one.
      assert requestPromise.getAssociatedFiles() != null;
      assert requestPromise.getAssociatedFiles().size() == 1;
    }

    @Override
    protected boolean canEat(@NotNull ClangRequestTask other) {
      if (!(other instanceof ClangChangeFileTask)) return false;

      assert myRequestPromise.getAssociatedFiles() != null;
      assert other.myRequestPromise.getAssociatedFiles() != null;

      ClangFile file = myRequestPromise.getAssociatedFiles().get(0);
      ClangFile otherFile = other.myRequestPromise.getAssociatedFiles().get(0);
      // Eats tasks of the same file URL with an older or equal version: v3 eats v2 and v3, but not
      // v4.
      return file.getUrl().contentEquals(otherFile.getUrl())
             && file.getVersion() >= otherFile.getVersion();
    }

    @Override
    protected void onRejected() {
      assert myRequestPromise.getAssociatedFiles() != null;
      super.onRejected();
    }
  }

  private static class ClangRequestTask {
    @NotNull
    private final CompletableFuture<Boolean> myTaskFuture = new CompletableFuture<>();
    @NotNull
    protected final ClangRequestPromise myRequestPromise;

    ClangRequestTask(@NotNull ClangRequestPromise requestPromise) {
      this.myRequestPromise = requestPromise;
    }

    @NotNull
    private ClangRequestPromise getRequestPromise() {
      return myRequestPromise;
    }

    @NotNull
    private CompletableFuture<Boolean> getTaskFuture() {
      return myTaskFuture;
    }

    protected boolean isImmediateTask() {
      return myRequestPromise.isImmediate();
    }

    protected final boolean isReady() {
      return myRequestPromise.getRequest().isDone();
    }

    protected boolean canEat(@NotNull ClangRequestTask other) {
      return false;
    }

    /**
     * For some reasons the promises can't be passed into clangd.
     * Resolve the promise's future, and notify the associated files about operation finished with `false` result.
     */
    protected void onRejected() {
      // complete has no effect if the future is already done, so a task is reported false at most
      // once and never after true.
      myTaskFuture.complete(false);

      final List<ClangFile> associatedFiles = myRequestPromise.getAssociatedFiles();
      if (associatedFiles != null) {
        for (ClangFile file : associatedFiles) {
          ClangLanguageServiceUtils.finishOperation(file, false);
        }
      }
    }
  }
}
