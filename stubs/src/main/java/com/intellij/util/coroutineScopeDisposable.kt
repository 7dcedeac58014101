// Stand-in for the host platform's CoroutineScope.asDisposable: a Disposable that lives as long as the scope's job.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A disposable disposed when the scope's job completes (normally, with a failure or cancelled). */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable("CoroutineScope.asDisposable")
  val job = coroutineContext[Job]
  if (job != null) job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}
