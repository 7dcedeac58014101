package com.jetbrains.cidr.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * A named child scope of [parentScope] in which a job launched under a key preempts the one still
 * running under the same key: the older job is cancelled, and the new one starts after it ended.
 */
open class PreemptiveCoroutineScope(val name: String, parentScope: CoroutineScope) : CoroutineScope {
  override val coroutineContext: CoroutineContext =
    parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + CoroutineName(name)

  private val runningJobs = ConcurrentHashMap<Any, Job>()

  fun launchCancelling(key: Any = DEFAULT_KEY, block: suspend CoroutineScope.() -> Unit): Job {
    val previous = runningJobs[key]
    val job = launch {
      previous?.cancelAndJoin()
      block()
    }
    runningJobs[key] = job
    job.invokeOnCompletion { runningJobs.remove(key, job) }
    return job
  }

  override fun toString(): String = "PreemptiveCoroutineScope($name)"

  private companion object {
    val DEFAULT_KEY = Any()
  }
}
