/*
 * Wraps a function so that all callers share one computed result, and concurrent first calls wait
 * for a single run instead of each computing it. A failed run is discarded, so a later call
 * computes it again.
 */
@file:JvmName("CPPSharedLazyComputation")

package com.jetbrains.cidr.cpp.util.concurrent

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

internal fun <V> (() -> V).shared(): () -> V {
  val function = this
  val valueRef = AtomicReference<Future<V>?>()
  return {
    FutureTask(function)
      .let { newTask ->
        valueRef.getAndUpdate { it ?: newTask }.also { oldTask ->
          if (oldTask == null) newTask.run()
        } ?: newTask
      }
      .let {
        try {
          it.get()
        }
        catch (ee: ExecutionException) {
          // Clears the slot only if it still holds this failed task, so a newer task is not
          // removed. The original exception is rethrown.
          valueRef.compareAndSet(it, null)
          throw ee.cause ?: ee
        }
        catch (e: Exception) {
          valueRef.compareAndSet(it, null)
          throw e
        }
      }
  }
}
