/*
 * Multi-thread handler that passes the given thread to CidrThreadFreezer.unfreezeAllThreads; like
 * the freeze-others handler, it adds no canHandle override.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

public class CidrUnfreezeAllThreadsHandler(
    id: String,
    overrideBy: String,
    overriddenBy: String
) : CidrMultiThreadFreezeHandler(id, overrideBy, overriddenBy) {
    /**
     * Any exception from the freezer propagates unchanged.
     */
    override suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread) {
        freezer.unfreezeAllThreads(thread)
    }
}
