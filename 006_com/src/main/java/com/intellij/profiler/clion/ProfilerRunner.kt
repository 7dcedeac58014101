/*
 * A CIDR runner that accepts a run profile only when the profiler executor starts it.
 */
package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.jetbrains.cidr.execution.CidrRunner

/** CIDR runner for compatible run profiles started with the profiler executor. */
class ProfilerRunner : CidrRunner() {
    companion object {
        const val RUNNER_ID: String = "ProfilerRunner"
    }

    /**
     * All three checks must pass: the profile is compatible, the executor id matches
     * ProfilerExecutor.EXECUTOR_ID, and the base CidrRunner allows it.
     */
    override fun canRun(executorId: String, profile: RunProfile): Boolean =
            isCompatible(profile) &&
                    (ProfilerExecutor.EXECUTOR_ID == executorId) && super.canRun(executorId, profile)

    override fun getRunnerId(): String {
        return RUNNER_ID
    }
}
