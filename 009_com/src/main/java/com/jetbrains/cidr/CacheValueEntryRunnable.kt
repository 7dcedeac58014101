/*
 * Writes one pending key/value pair into the outer cache, then advances the progress fraction
 * using the counter shared across the batch.
 */
package com.jetbrains.cidr

import com.intellij.util.ThrowableRunnable

internal class CacheValueEntryRunnable(val writeRunnable: CacheValueWriteRunnable, val key: Key,
                                       val value: CachingValue) : ThrowableRunnable<Throwable> {

    override fun run() {
        writeRunnable.task.outer.cache.writeValue(writeRunnable.task.outer.project, key, value)

        // The counter is read before it is incremented, so four entries show 0, 0.25, 0.5 and
        // 0.75. The double counter keeps the division fractional.
        writeRunnable.progress.fraction = writeRunnable.count.element++ / writeRunnable.toWrite.size
    }
}
