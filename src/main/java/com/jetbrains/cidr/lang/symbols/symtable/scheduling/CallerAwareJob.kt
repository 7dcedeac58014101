package com.jetbrains.cidr.lang.symbols.symtable.scheduling

import com.google.common.collect.ImmutableList
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.concurrency.Semaphore
import org.jetbrains.annotations.ApiStatus
import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CountedCompleter
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import java.util.concurrent.TimeUnit

/**
 * A job that operates on worksets of inputs and can be scheduled in parallel. A job has:
 * - a single result of type [O],
 * - a single root worker of type [IterativeWorker] which is forked as the first task of the job,
 * - zero or more workers that are forked by the root worker.
 *
 * Workers may also schedule tasks to be computed in the calling thread.
 *
 * @see IterativeWorker
 */
@ApiStatus.Experimental
abstract class CallerAwareJob<O>(estimatedWorksetSize: Int) {
  /**
   * Computed once per job and shared by every worker as the size limit above which a workset is
   * split further.
   */
  private val workerQuota: Int = calculateWorkerQuota(estimatedWorksetSize)
  /**
   * Filled by workers on any thread and drained only by the thread in run. push and poll both act
   * on the head, so the newest scheduled task runs first.
   */
  private val callerWorkset: Deque<CountedCompleter<O>> = ConcurrentLinkedDeque()

  /** True if the calling thread is prioritized by the [CoreProgressManager]. */
  private var shouldPrioritize: Boolean = false

  /**
   * Forks [rootWorker] and, until it is done, computes the tasks scheduled on the caller thread
   * or helps other workers.
   *
   * @return the result of [rootWorker]
   */
  protected fun run(rootWorker: IterativeWorker<*>): O {
    val progressManager: ProgressManager = ProgressManager.getInstance()
    // Read on the caller thread before forking, so workers can run their compute prioritized the
    // same way as the caller.
    if (progressManager is CoreProgressManager) {
      shouldPrioritize = progressManager.isCurrentThreadPrioritized
    }

    rootWorker.fork()
    while (!rootWorker.isDone) {
      while (true) {
        // Checked before each caller task, so cancellation leaves run with an exception even while
        // workers are still running.
        ProgressManager.checkCanceled()
        // Tasks scheduled by workers to be computed in the caller thread.
        val callerWorker: CountedCompleter<O> = callerWorkset.poll() ?: break
        try {
          callerWorker.compute()
        } catch (t: Throwable) {
          // The failure goes to the completer chain instead of the caller loop, so it reaches the
          // root and is rethrown by join.
          callerWorker.completeExceptionally(t)
        }
      }

      // The root worker is not done and callerWorkset is empty: help other workers meanwhile.
      rootWorker.stealJob()
    }

    // Rethrows any exception that completed the root exceptionally.
    return rootWorker.join()
  }

  /** Increments the pending count of [this] worker and forks the [worker]. */
  protected fun CountedCompleter<*>.forkAsPending(worker: IterativeWorker<*>) {
    // The count is raised before the fork, so this worker cannot complete before the forked worker
    // has run.
    addToPendingCount(1)
    worker.fork()
  }

  /** Increments the pending count of [this] worker and schedules the [worker] for processing in the
   * caller thread.
   */
  protected fun CountedCompleter<*>.scheduleOnCallerAsPending(worker: CountedCompleter<O>) {
    addToPendingCount(1)
    callerWorkset.push(worker)
  }

  abstract inner class IterativeWorker<I : Any>(
      parent: CountedCompleter<*>?,
      protected val initialWorkset: ImmutableList<out I>
  ) : CountedCompleter<O>(parent) {

    /** Helps to complete queued tasks, or waits briefly for the common pool to quiesce. */
    fun stealJob() {
      if (ForkJoinTask.getQueuedTaskCount() > 0) {
        helpComplete(1)
      } else if (ForkJoinPool.commonPool().queuedTaskCount > 0 || ForkJoinPool.commonPool().hasQueuedSubmissions()) {
        // The wait is capped at 100 ms so the caller goes back to polling callerWorkset and
        // checking for cancellation.
        val s: Semaphore = Semaphore(1)
        ApplicationManager.getApplication().executeOnPooledThread {
          ForkJoinPool.commonPool().awaitQuiescence(0, TimeUnit.MILLISECONDS)
          s.up()
        }
        s.waitFor(100)
      }
    }

    /**
     * Splits [initialWorkset] while it exceeds the worker quota, forking a new worker for each split-off part,
     * and processes the rest in the current thread.
     */
    override final fun compute() {
      val quota: Int = workerQuota
      var workset: ImmutableList<out I> = initialWorkset
      while (true) {
        val split: Pair<ImmutableList<out I>, ImmutableList<out I>>? = splitWorkset(workset, quota)
        if (split == null) {
          val firstWorkset: ImmutableList<out I> = workset
          // An empty workset still calls processingFinished, so completion accounting happens.
          if (firstWorkset.isEmpty()) {
            // Nothing to process.
            processingFinished()
            return
          }
          if (shouldPrioritize) {
            ProgressManager.getInstance().computePrioritized(ThrowableComputable<Unit, RuntimeException> {
              compute(firstWorkset)
            })
          } else {
            compute(firstWorkset)
          }
          return
        }
        // Fork a worker for the second part and keep splitting the first one.
        forkAsPending(newWorker(split.second))
        workset = split.first
      }
    }

    internal fun compute(firstWorkset: ImmutableList<out I>) {
      process(firstWorkset)
      processingFinished()
    }

    /** Creates a new worker with [workset] as [IterativeWorker.initialWorkset]. */
    protected abstract fun newWorker(workset: ImmutableList<out I>): IterativeWorker<I>

    /** Called when this worker has finished processing its workset. */
    protected abstract fun processingFinished()

    /** Processes [workset]. */
    protected abstract fun process(workset: ImmutableList<out I>)
  }
}
