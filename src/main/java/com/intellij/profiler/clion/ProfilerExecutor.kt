/*
 * Declares the profiler executor whose id ProfilerRunner checks; it applies to a project only when
 * clionProfilerCanBeUsed holds.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerExecutorBase

class ProfilerExecutor : ProfilerExecutorBase() {
    companion object {
        const val EXECUTOR_ID: String = "Profiler"
    }

    override fun getId(): String {
        return EXECUTOR_ID
    }

    override fun getContextActionId() = "RunCPPProfiler"

    override fun isApplicable(project: Project) = clionProfilerCanBeUsed
}
