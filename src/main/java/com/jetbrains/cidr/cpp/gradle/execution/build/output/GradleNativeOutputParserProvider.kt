/*
 * Registers a CppCompilerOutputParser for Gradle tasks, creating a new parser instance on every
 * call, so each task id gets its own parser.
 */
package com.jetbrains.cidr.cpp.gradle.execution.build.output

import com.intellij.build.output.BuildOutputParser
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemOutputParserProvider

import org.jetbrains.plugins.gradle.util.GradleConstants

class GradleNativeOutputParserProvider : ExternalSystemOutputParserProvider {

    override fun getExternalSystemId(): ProjectSystemId = GradleConstants.SYSTEM_ID

    /**
     * taskId is not consulted, so every task gets the same single parser type.
     */
    override fun getBuildOutputParsers(taskId: ExternalSystemTaskId): List<BuildOutputParser> =
        listOf(CppCompilerOutputParser())
}
