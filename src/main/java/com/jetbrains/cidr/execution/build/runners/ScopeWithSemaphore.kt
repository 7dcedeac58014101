/*
 * A preemptive coroutine scope named from the given id and run under the caller's parent scope.
 */
package com.jetbrains.cidr.execution.build.runners

import com.jetbrains.cidr.coroutines.PreemptiveCoroutineScope
import kotlinx.coroutines.CoroutineScope

/**
 * The id is used only in the scope name, so equal ids give equal names.
 */
internal class ScopeWithSemaphore(id: String, parentScope: CoroutineScope) :
  PreemptiveCoroutineScope("CidrBuildSessionsQueueManager-$id-scope", parentScope) {
}
