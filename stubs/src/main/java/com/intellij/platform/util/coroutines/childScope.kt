// Stand-in for the host platform's childScope helper: a named scope whose supervisor job is a child of this scope's job.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext[Job]
  val job = if (supervisor) SupervisorJob(parent) else Job(parent)
  return CoroutineScope(coroutineContext + context + job + CoroutineName(name))
}
