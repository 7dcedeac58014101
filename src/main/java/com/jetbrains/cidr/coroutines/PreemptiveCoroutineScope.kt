package com.jetbrains.cidr.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A named child scope of [parentScope] in which a newly launched job preempts the one still running:
 * the older job is cancelled, and the new one starts after it ended.
 */
open class PreemptiveCoroutineScope(val name: String, parentScope: CoroutineScope) : CoroutineScope {
  override val coroutineContext: CoroutineContext =
    parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + CoroutineName(name)

  private var lastJob: Job? = null

  /** Launches [block] with [context] added; the job launched before it, if still running, is cancelled and joined first. */
  @Synchronized
  fun launchCancelling(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
    val previous = lastJob
    val job = launch(context) {
      previous?.cancelAndJoin()
      block()
    }
    lastJob = job
    return job
  }

  override fun toString(): String = "PreemptiveCoroutineScope($name)"
}
