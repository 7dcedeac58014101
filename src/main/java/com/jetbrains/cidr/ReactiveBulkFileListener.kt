package com.jetbrains.cidr

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hands each batch of file system events to [processEventsInBackground] in a coroutine of [parentScope], off the
 * thread that delivered them. The processing stops when [parentDisposable] is disposed.
 */
abstract class ReactiveBulkFileListener(private val parentScope: CoroutineScope,
                                        parentDisposable: Disposable) : BulkFileListenerBackgroundable {
  private val job = SupervisorJob(parentScope.coroutineContext[Job])

  init {
    Disposer.register(parentDisposable, Disposable { job.cancel() })
  }

  abstract suspend fun processEventsInBackground(events: MutableList<out VFileEvent>)

  /** Called before each batch is processed. */
  open fun beforeProcessEventsInBackground() {
  }

  /** Called after each batch is processed, also when processing failed. */
  open fun afterProcessEventsInBackground() {
  }

  override fun after(events: List<VFileEvent>) {
    val batch = events.toMutableList()
    parentScope.launch(job) {
      beforeProcessEventsInBackground()
      try {
        processEventsInBackground(batch)
      }
      finally {
        afterProcessEventsInBackground()
      }
    }
  }
}
