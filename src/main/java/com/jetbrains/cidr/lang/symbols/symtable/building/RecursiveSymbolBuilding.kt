/*
 * Runs a clustered workset as ForkJoin tasks on the building pool, blocking the caller until all
 * of them finish. A root CountedCompleter forks one worker task per non-empty cluster. Each task
 * halves its list, forking the tails, until it holds at most maxLeafSize items. It then processes
 * the items one by one inside a read action, retrying with backoff when one cannot start. On
 * cancellation the unprocessed items go to a new child task unless the global indicator is
 * cancelled. Pending counts keep every parent, and so the root, from completing before its forked
 * children.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableListMultimap
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import java.util.concurrent.CountedCompleter

abstract class RecursiveSymbolBuilding<T : Any>(
  private val project: Project,
  private val globalIndicator: ProgressIndicator,
  private val readIndicator: ProgressIndicator,
  private val maxLeafSize: Int,
  @get:NlsContexts.ProgressText val indicatorText: String)
{
  init {
    // Leaves must keep at least one item, because worker tasks reject empty worksets.
    if (maxLeafSize < 1) {
      throw IllegalArgumentException("maxLeafSize")
    }
  }

  fun process(clusteredWorkset: ImmutableListMultimap<Any, T>) {
    // invoke blocks the caller until the root and every counted descendant have completed.
    OCBuildingActivityExecutionService.executor.invoke(object : CountedCompleter<Void?>() {
      override fun compute() {
        // one worker task per cluster; this completer finishes when all of them are done
        for (key in clusteredWorkset.keySet()) {
          val workset = clusteredWorkset.get(key)
          if (workset.isEmpty()) continue
          // The count is raised before the fork, so a fast child cannot complete the root early.
          addToPendingCount(1)
          forkOnBuildingPool(createWorkerTask(this, workset))
        }
        // If no cluster was non-empty, this completes the root at once.
        tryComplete()
      }
    })
  }

  protected abstract fun createWorkerTask(parent: CountedCompleter<*>, workset: ImmutableList<T>): ReadActionTask

  protected abstract inner class ReadActionTask(
    parent: CountedCompleter<*>,
    private var workset: ImmutableList<T>
  ) : CountedCompleter<Void?>(parent), Runnable {
    init {
      if (workset.isEmpty()) {
        throw IllegalArgumentException("empty workset")
      }
    }

    override fun compute() {
      splitWorkset()
      runOrReschedule()
      // Finishes this task, or leaves that to the last forked child still counted in its pending
      // count.
      propagateCompletion()
    }

    private fun splitWorkset() {
      while (workset.size > maxLeafSize) {
        // Example with 10 items and maxLeafSize 3: 5 are forked, then 3, and this task keeps 2.
        val split = workset.size / 2
        val tail = workset.subList(split, workset.size)
        reschedule(tail)
        workset = workset.subList(0, split)
      }

      assert(workset.isNotEmpty()) { "Workset should not be empty" }
    }

    /**
     * Tries to run this task in a read action under [readIndicator], retrying with a growing pause until it succeeds.
     * On cancellation the workset is rescheduled unless [globalIndicator] is cancelled.
     */
    private fun runOrReschedule() {
      try {
        ProgressManager.getInstance().executeProcessUnderProgress({
                                                                    // Pauses run 1, 2, 4 and so on up to 64 ms, then
                                                                    // stay at 100 ms.
                                                                    var sleep = 1L
                                                                    while (true) {
                                                                      globalIndicator.checkCanceled()
                                                                      // tryRunReadAction returns false when the read lock
                                                                      // cannot be taken right away; this task's run is the
                                                                      // action.
                                                                      if (!readIndicator.isCanceled &&
                                                                          ApplicationManagerEx.getApplicationEx().tryRunReadAction(this)) {
                                                                        break
                                                                      }

                                                                      globalIndicator.checkCanceled()

                                                                      try {
                                                                        Thread.sleep(sleep)
                                                                        sleep = (sleep * 2).coerceAtMost(100L)
                                                                      }
                                                                      catch (e: InterruptedException) {
                                                                        // An interrupt is treated as cancellation and
                                                                        // handled by the catch below.
                                                                        throw ProcessCanceledException(e)
                                                                      }
                                                                    }

                                                                  }, readIndicator)

      }
      catch (e: ProcessCanceledException) {
        // A cancelled global indicator drops the work. Any other cancellation, such as of
        // readIndicator, requeues the whole workset.
        if (!globalIndicator.isCanceled) {
          reschedule(workset)
        }
      }
    }

    override fun run() {
      // On a disposed project the items are skipped, but the task still completes normally.
      if (project.isDisposed) {
        return
      }

      var i = 0
      val size = workset.size
      while (i < size) {
        try {
          computeInReadAction(workset[i])
        }
        catch (e: ProcessCanceledException) {
          if (!globalIndicator.isCanceled) {
            // the items not yet processed go to a new task
            val list = workset.subList(i, workset.size)
            reschedule(list)
          }
          return
        }
        i++
      }
    }

    protected abstract fun computeInReadAction(item: T)

    private fun reschedule(workset: ImmutableList<T>) {
      if (workset.isNotEmpty()) {
        // One pending count per fork makes this task's completion wait for the new child.
        reschedule(workset, 1)
      }
    }

    fun reschedule(workset: ImmutableList<T>, addToPendingCount: Int) {
      // The child's parent is this task, so its completion counts against this task's pending
      // count.
      val remainingTask = createWorkerTask(this, workset)

      if (addToPendingCount != 0) addToPendingCount(addToPendingCount)
      forkOnBuildingPool(remainingTask)
    }
  }

  protected fun forkOnBuildingPool(task: ReadActionTask) {
    val service = OCBuildingActivityExecutionService.instance
    if (service.isBuildingThread()) {
      task.fork()
      return
    }

    // Task is both Runnable and ForkJoinTask; the cast selects execute(ForkJoinTask) for external
    // submission.
    service.executor.execute(task as java.util.concurrent.ForkJoinTask<*>)
  }
}
