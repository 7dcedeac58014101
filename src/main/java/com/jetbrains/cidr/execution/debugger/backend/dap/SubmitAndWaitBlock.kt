package com.jetbrains.cidr.execution.debugger.backend.dap

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs a submitted command with the driver as its receiver.
internal class SubmitAndWaitBlock(
    private val command: suspend DapDriver.() -> Any?,
    private val driver: DapDriver
) {
    // The scope is passed in by the coroutine builder but not used by the command.
    suspend operator fun invoke(scope: CoroutineScope): Any? = driver.command()
}
