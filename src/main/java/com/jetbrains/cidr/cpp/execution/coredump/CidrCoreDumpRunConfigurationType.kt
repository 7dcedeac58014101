/*
 * Registers the core dump run configuration type with its ID, a localized title and a lazily
 * loaded icon. It creates fresh configurations and copies templates by serializing them. Only one
 * run per configuration is allowed at a time, and editing stays possible while indexes are being
 * built.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationSingletonPolicy
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import icons.ClionExecutionIcons
import org.jdom.Element

class CidrCoreDumpRunConfigurationType : SimpleConfigurationType(
    ID, CLionExecutionBundle.message("coredump.title"), null,
    NotNullLazyValue.createValue { ClionExecutionIcons.CoreDumpDebug }
), DumbAware {
    // Together with `DumbAware`, this lets the configuration be edited during indexing.
    override fun isEditableInDumbMode(): Boolean {
        return true
    }

    override fun createTemplateConfiguration(project: Project): RunConfiguration {
        return CidrCoreDumpRunConfiguration(project, name, this)
    }

    override fun createConfiguration(name: String?, template: RunConfiguration): RunConfiguration {
        // The new configuration takes its project from the template and uses this type.
        val configuration = CidrCoreDumpRunConfiguration(template.project, name, this)
        if (template is CidrCoreDumpRunConfiguration) {
            // Writing the template into a scratch element and reading it back gives the copy the
            // same settings without sharing objects. A template of any other class leaves the copy
            // at its defaults.
            val element = Element("copy")
            template.writeExternal(element)
            configuration.readExternal(element)
        }
        return configuration
    }

    override fun getTag(): String {
        return SERIALIZATION_TAG
    }

    override fun getHelpTopic(): String {
        return "reference.dialogs.rundebug.CLion_CoreDumpDebug"
    }

    override fun getSingletonPolicy(): RunConfigurationSingletonPolicy {
        // The same configuration cannot run twice at the same time.
        return RunConfigurationSingletonPolicy.SINGLE_INSTANCE_ONLY
    }

    companion object {
        /**
         * XML tag under which configurations of this type are stored.
         */
        private const val SERIALIZATION_TAG = "clionCoreDump"
        const val ID: String = "CLion_CoreDump"
    }
}
