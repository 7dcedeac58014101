package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import org.jdom.Element

/**
 * Reads and writes the configurations of one external configuration type.
 */
abstract class CLionExternalConfigurationControl(val project: Project) {
  abstract fun serialize(configuration: CLionExternalConfiguration): Element

  /**
   * Null when the element does not describe a configuration of this type.
   */
  abstract fun deserialize(element: Element): CLionExternalConfiguration?

  companion object {
    /**
     * The control of the first registered provider of this type; an unregistered type throws
     * IllegalStateException.
     */
    @JvmStatic
    fun getInstance(project: Project, type: CLionExternalConfiguration.Type): CLionExternalConfigurationControl {
      val provider = CLionExternalConfigurationProvider.EP_NAME.extensionList.firstOrNull { it.type == type }
                     ?: throw IllegalStateException("${CLionExternalConfigurationControl::class.java.simpleName} of type $type couldn't be found")
      return provider.getControl(project)
    }
  }
}
