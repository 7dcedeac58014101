/*
 * Supplies the execution targets for a run configuration: an AppCodeRunConfiguration yields one
 * AppCodeExecutionTarget per destination, and any other configuration yields none.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.util.containers.mapSmart

class AppCodeExecutionTargetProvider : ExecutionTargetProvider() {
    override fun getTargets(project: Project, settings: RunConfiguration): List<ExecutionTarget> {
        return if (settings is AppCodeRunConfiguration) {
            // The destinations are read inside a read action, and the targets are built after that
            // action has returned.
            val destinations = ApplicationManager.getApplication().runReadAction(Computable { settings.destinations })
            destinations.mapSmart { destination -> AppCodeExecutionTarget(destination) }
        } else {
            emptyList()
        }
    }
}
