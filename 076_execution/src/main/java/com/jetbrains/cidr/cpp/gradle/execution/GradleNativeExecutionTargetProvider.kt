/*
 * Offers one execution target per build profile of a GradleAppRunConfiguration, and no targets for
 * any other run configuration type.
 */
package com.jetbrains.cidr.cpp.gradle.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

class GradleNativeExecutionTargetProvider : ExecutionTargetProvider() {
    override fun getTargets(project: Project, settings: RunConfiguration): List<ExecutionTarget> {
        val configuration = settings as? GradleAppRunConfiguration ?: return emptyList()
        // The profile list is read inside a read action, so building the targets happens under the
        // application read lock.
        return ApplicationManager.getApplication().runReadAction(Computable<List<ExecutionTarget>> {
            // Order and duplicates in buildProfiles carry over unchanged, and an empty list yields
            // no targets.
            configuration.buildProfiles.map { GradleNativeBuildProfileExecutionTarget(it) }
        })
    }
}
