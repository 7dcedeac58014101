/*
 * Multi-thread freeze handler that passes the given thread to CidrThreadFreezer.freezeOtherThreads
 * and adds no canHandle override.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

public class CidrFreezeOtherThreadsHandler(
    id: String,
    overrideBy: String,
    overriddenBy: String
) : CidrMultiThreadFreezeHandler(id, overrideBy, overriddenBy) {
    /**
     * Nothing here catches exceptions, so any failure from the freezer reaches the caller.
     */
    override suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread) {
        freezer.freezeOtherThreads(thread)
    }
}
