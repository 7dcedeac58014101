package com.jetbrains.swift.codeinsight.highlighting

import kotlinx.coroutines.Job

internal suspend fun cancelChildrenAndWaitForTerminationAsync(children: List<Job>) {
    // Only waits for the children; nothing here cancels them.
    awaitTerminationAll(children)
}
