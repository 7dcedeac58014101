/*
 * Wraps a computation so that concurrent and repeated callers share one result. Each call offers a
 * fresh FutureTask, but only the first one installed in valueRef runs; a successful value stays
 * cached for all later calls. A failed or interrupted wait empties the slot, so the next call
 * computes again.
 */
package com.jetbrains.cidr.cpp.util.concurrent

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

fun <V> (() -> V).shared(): () -> V {
  val valueRef = AtomicReference<Future<V>?>()
  return {
    // Only the caller that installs its task runs it; the others wait on the installed one.
    val newTask = FutureTask<V> { this@shared() }
    val oldTaskOrNull = valueRef.getAndUpdate { oldTask -> oldTask ?: newTask }
    if (oldTaskOrNull == null) {
      newTask.run()
    }

    try {
      (oldTaskOrNull ?: newTask).get()
    }
    catch (ee: ExecutionException) {
      // compareAndSet clears the slot only if this task is still installed, so a task that another
      // caller installed after a reset is not dropped.
      valueRef.compareAndSet(oldTaskOrNull ?: newTask, null)
      // Unwraps the FutureTask wrapper so callers see the exception the computation itself threw.
      throw ee.cause ?: ee
    }
    catch (e: Exception) {
      valueRef.compareAndSet(oldTaskOrNull ?: newTask, null)
      throw e
    }
  }

}
