/*
 * Returns oldResult when manager.checkRun accepts it. Otherwise it creates a job in the cache's
 * prebuildScope that waits for the current prebuild and build jobs and then completes with true
 * without prebuilding. That job becomes currentPrebuildFuture, so later prebuilds queue behind it.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.highlighting.PrebuildManager.Companion.undispatchedAsync
import java.util.function.BiFunction
import kotlinx.coroutines.Deferred

class PrebuildMarkAsDone(private val cache: PrebuildManager.PrebuildCache, private val manager: PrebuildManager, private val configuration: OCResolveConfiguration) : BiFunction<OCResolveConfiguration, Deferred<Boolean>?, Deferred<Boolean>?> {
    override fun apply(t: OCResolveConfiguration, oldResult: Deferred<Boolean>?): Deferred<Boolean>? {
        if (oldResult != null && manager.checkRun(oldResult, true, "Retrying...")) {
            return oldResult
        }
        val predecessors = listOfNotNull(cache.currentPrebuildFuture, cache.currentBuildFuture)
        val future = undispatchedAsync(cache.prebuildScope) {
            awaitTerminationAll(predecessors)
            // The result is true once the predecessors have ended, whether they failed or not.
            true
        }
        cache.currentPrebuildFuture = future
        return future
    }

}
