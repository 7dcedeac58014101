/*
 * Models one build profile as an execution target whose id is the profile name prefixed with
 * "GradleNativeBuildProfile:" and whose display name is the bare profile name. It accepts only
 * GradleAppRunConfiguration runs.
 */
package com.jetbrains.cidr.cpp.gradle.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.configurations.RunConfiguration

import javax.swing.Icon

class GradleNativeBuildProfileExecutionTarget(val profileName: String) : ExecutionTarget() {

    override fun getId() = "GradleNativeBuildProfile:$profileName"

    override fun getDisplayName() = profileName

    override fun getIcon(): Icon? = null

    override fun canRun(configuration: RunConfiguration) = configuration is GradleAppRunConfiguration

    companion object {

        /**
         * The as? cast yields null for any other target type instead of throwing.
         */
        @JvmStatic
        fun getProfileName(target: ExecutionTarget) = (target as? GradleNativeBuildProfileExecutionTarget)?.profileName
    }
}
