/*
 * Creates template CppFileRunConfiguration instances with a localized default name and identifies
 * them by a fixed factory id.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

class CppFileRunConfigurationFactory(type: ConfigurationType) : ConfigurationFactory(type) {
    override fun createTemplateConfiguration(project: Project): RunConfiguration =
        CppFileRunConfiguration(
            project,
            this,
            CLionRunFileBundle.message("clion.run.file.default.target.name")
        )

    override fun getId() = "CppFileRunConfiguration"

    /**
     * Returning true lets these configurations be edited while indexing is still running.
     */
    override fun isEditableInDumbMode() = true
}
