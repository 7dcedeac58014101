/*
 * Keeps oldResult when manager.checkRun accepts it. Otherwise it queues the caller's runPrebuild
 * in the cache's prebuildScope behind the current prebuild and build jobs. The new job is stored
 * as currentPrebuildFuture and returned.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.highlighting.PrebuildManager.Companion.undispatchedAsync
import java.util.function.BiFunction
import kotlinx.coroutines.Deferred

class PrebuildMarkAsDoneRun(private val cache: PrebuildManager.PrebuildCache, private val manager: PrebuildManager, private val configuration: OCResolveConfiguration, private val runPrebuild: suspend () -> Boolean) : BiFunction<OCResolveConfiguration, Deferred<Boolean>?, Deferred<Boolean>?> {
    override fun apply(t: OCResolveConfiguration, oldResult: Deferred<Boolean>?): Deferred<Boolean>? {
        if (oldResult != null && manager.checkRun(oldResult, true, "Retrying...")) {
            return oldResult
        }
        // This list is taken before the assignment below, so the job waits on the earlier prebuild
        // and not on itself.
        val predecessors = listOfNotNull(cache.currentPrebuildFuture, cache.currentBuildFuture)
        val future = undispatchedAsync(cache.prebuildScope) {
            awaitTerminationAll(predecessors)
            // The Boolean from runPrebuild becomes the result of the job.
            runPrebuild()
        }
        cache.currentPrebuildFuture = future
        return future
    }
}
