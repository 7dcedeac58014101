/*
 * Writes the snapshot to the cache one entry at a time.
 */
package com.jetbrains.cidr

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.progress.ProgressIndicator
import kotlin.jvm.internal.Ref

internal class CacheValueWriteRunnable(val task: CacheValueTask, val toWrite: HashMap<Key, CachingValue>, val progress: ProgressIndicator,
                                       val count: Ref.DoubleRef) : Runnable {

    override fun run() {
        for ((k, v) in toWrite) {
            // runAndWait blocks until each entry's write action finishes. Writes and progress
            // updates therefore follow iteration order, with one write action per entry.
            WriteAction.runAndWait(CacheValueEntryRunnable(this, k, v))
        }
    }
}
