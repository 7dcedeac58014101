/*
 * Joins each job in turn and swallows any exception thrown while waiting.
 */
package com.jetbrains.swift.codeinsight.highlighting

import kotlinx.coroutines.Job

internal suspend fun awaitTerminationAll(jobs: Iterable<Job>) {
    for (job in jobs) {
        runCatching { job.join() }
    }
}
