package com.jetbrains.swift.codeinsight.highlighting

import kotlinx.coroutines.Job

internal suspend fun cancelChildrenAndWaitForTerminationAsync(children: List<Job>) {
    // Cancels the children, then waits until each has ended.
    children.forEach { it.cancel() }
    awaitTerminationAll(children)
}
