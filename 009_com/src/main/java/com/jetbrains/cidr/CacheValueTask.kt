/*
 * Empties the cache's pending writes in the background. It copies and removes them under the map's
 * lock, then passes the batch to CacheValueWriteRunnable while indexing is suspended, with a
 * progress counter shared by every entry.
 */
package com.jetbrains.cidr

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import kotlin.jvm.internal.Ref

internal class CacheValueTask(val outer: CidrZipBackedCacheValue, project: Project, title: String, cancellable: Boolean)
    : Task.Backgroundable(project, title, cancellable) {

    override fun run(progress: ProgressIndicator) {
        outer.cache.bulkWriteTaskScheduled = false

        // Take a snapshot of the pending writes and remove them under the map's lock
        val toWrite = synchronized(outer.cache.pendingWrites) {
            val entries = HashMap(outer.cache.pendingWrites)
            // Two-argument remove drops a key only while it still maps to the copied value, so a
            // newer value stays pending.
            for ((k, v) in entries) outer.cache.pendingWrites.remove(k, v)
            entries
        }

        progress.isIndeterminate = false
        // The shared counter starts at zero, and every CacheValueEntryRunnable reads it and
        // increments it.
        val count = Ref.DoubleRef()
        count.element = 0.0
        DumbService.getInstance(outer.project).suspendIndexingAndRun(outer.cache.savingProgressTitle, CacheValueWriteRunnable(this, toWrite, progress, count))
    }
}
