/*
 * Single-thread handler that hands one thread to CidrThreadFreezer.unfreezeThread, and only when
 * that thread is frozen.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

public class CidrUnfreezeThreadHandler(
    id: String,
    overrideBy: String,
    overriddenBy: String
) : CidrSingleThreadFreezeHandler(id, overrideBy, overriddenBy) {
    /**
     * This is the exact inverse of the freeze handler's test, so any thread matches exactly one of
     * the two single-thread handlers.
     */
    override fun canHandle(thread: LLThread): Boolean = thread.isFrozen()

    override suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread) {
        freezer.unfreezeThread(thread)
    }
}
