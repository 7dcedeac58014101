/*
 * Single-thread handler that hands one thread to CidrThreadFreezer.freezeThread, and only when
 * that thread is not already frozen.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

public class CidrFreezeThreadHandler(
    id: String,
    overrideBy: String,
    overriddenBy: String
) : CidrSingleThreadFreezeHandler(id, overrideBy, overriddenBy) {
    /**
     * This is the negation of isFrozen, so a frozen thread yields false here.
     */
    override fun canHandle(thread: LLThread): Boolean = !thread.isFrozen()

    override suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread) {
        freezer.freezeThread(thread)
    }
}
