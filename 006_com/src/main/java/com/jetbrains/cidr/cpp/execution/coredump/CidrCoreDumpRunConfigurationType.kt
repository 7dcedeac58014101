/*
 * Registers the core dump run configuration type under the id "CLion_CoreDump", with a localized
 * title and a lazily loaded icon. Construction throws on Windows, so the type never appears there.
 * New configurations copy their template's settings through an XML round trip. The type stays
 * editable while indexing runs, and only one instance of each configuration may run at a time.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationSingletonPolicy
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import icons.ClionExecutionIcons
import org.jdom.Element

class CidrCoreDumpRunConfigurationType
constructor() :
  SimpleConfigurationType(
    "CLion_CoreDump",
    CLionExecutionBundle.message("coredump.title"),
    null,
    NotNullLazyValue.createValue { ClionExecutionIcons.СoreDumpDebug }),
  DumbAware {
  // ExtensionNotApplicableException tells the platform to skip this extension instead of failing.
  init {
    // This configuration type is not registered on Windows
    if (SystemInfo.isWindows ) throw ExtensionNotApplicableException.INSTANCE
  }

  override fun isEditableInDumbMode(): Boolean = true

  override fun createTemplateConfiguration(project: Project): RunConfiguration {
    return CidrCoreDumpRunConfiguration(project, this.name, this)
  }

  override fun createConfiguration(name: String?, template: RunConfiguration): RunConfiguration {
    val project = template.project
    val result = CidrCoreDumpRunConfiguration(project, name, this)
    // A template of any other type leaves the new configuration with its defaults.
    if (template is CidrCoreDumpRunConfiguration) {
      // Writing the template into a scratch element and reading it back carries over every
      // persisted field without listing them here.
      val copy = Element("copy")
      template.writeExternal(copy)
      result.readExternal(copy)
    }
    return result
  }

  override fun getTag() = "clionCoreDump"

  override fun getHelpTopic() = "reference.dialogs.rundebug.CLion_CoreDumpDebug"

  override fun getSingletonPolicy() = RunConfigurationSingletonPolicy.SINGLE_INSTANCE_ONLY

  companion object {
    /**
     * Must equal the id string passed to the superclass constructor.
     */
    const val ID = "CLion_CoreDump"
  }
}
