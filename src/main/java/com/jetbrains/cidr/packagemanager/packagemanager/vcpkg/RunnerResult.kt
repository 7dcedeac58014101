/*
 * Wraps one process run as a FlatCombiningClass result. Running it calls the runner with the
 * stored builder, and any exception is written into a shared reference the caller reads
 * afterwards.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.intellij.execution.process.ProcessOutput
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.parallel.FlatCombiningClass
import kotlin.jvm.internal.Ref

class RunnerResult(
    private val runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    private val runnedBuilder: ProcessCommandLineBuilder,
    private val futureException: Ref.ObjectRef<Exception>,
) : FlatCombiningClass.RunnableResult<ProcessOutput>() {
    override fun runnable(): ProcessOutput = runner(runnedBuilder)

    override fun onException(e: Exception) {
        // A later exception overwrites any earlier one held in the shared reference.
        futureException.element = e
    }
}
