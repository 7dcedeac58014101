/*
 * Converts Makefile external build configurations to and from XML elements and supplies the
 * settings component used to edit them. serialize writes a "make" element that holds only the
 * target name. deserialize reverses this by looking that name up again among the project's
 * Makefile targets, so the restored configuration wraps whatever target the lookup returns now.
 * serialize and getComponent reject configurations of any other type up front, while deserialize
 * returns null for any element it cannot map.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfigurationControl
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalBuildComponent
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.cpp.makefile.execution.build.ui.MakefileExternalBuildComponent
import com.jetbrains.cidr.execution.BuildTargetData

import org.jdom.Element

class MakefileExternalConfigurationControl(project: Project) : CLionExternalConfigurationControl(project) {
  override fun serialize(configuration: CLionExternalConfiguration): Element {
    // Both the declared type and the runtime class are checked. require throws
    // IllegalArgumentException on failure, and the second check also smart-casts configuration so
    // that target is reachable.
    require(configuration.type == MakefileExternalConfiguration.Type) { "Configuration type is not ${MakefileExternalConfiguration.Type}: ${configuration.type}" }
    require(configuration is MakefileExternalConfiguration) { "Configuration type is not a ${MakefileExternalConfiguration::class.java.simpleName}: ${configuration.javaClass.name}" }
    return Element(MAKE_ELEMENT).also {
      val target : MakefileBuildTarget = configuration.target
      // Only the target name is stored, so nothing else about the target survives a round trip.
      it.setAttribute(TARGET_NAME_ATTRIBUTE, target.name)
    }
  }

  override fun deserialize(element: Element): CLionExternalConfiguration? {
    // An element with any other tag name yields null rather than an exception.
    if (element.name != MAKE_ELEMENT) return null

    val projectName = project.name
    val buildTargetName = element.getAttributeValue(TARGET_NAME_ATTRIBUTE) ?: return null
    // The lookup key pairs the project name with the stored name; for example, targetName="all"
    // looks up BuildTargetData(project.name, "all"). A missing attribute or a name that is no
    // longer found gives null.
    val target = MakefileBuildConfigurationHelper(project).findTarget(BuildTargetData(projectName, buildTargetName)) ?: return null
    return MakefileExternalConfiguration(target)
  }

  override fun getComponent(initial: CLionExternalConfiguration?,
                            parentConfigurable: CLionExternalTargetConfigurable,
                            isBuildTarget: Boolean
  ): CLionExternalBuildComponent {
    // A null initial passes both checks and is handed to the component unchanged.
    require(initial == null || initial.type == MakefileExternalConfiguration.Type) { "Configuration type is not ${MakefileExternalConfiguration.Type}: ${initial?.type}" }
    require(initial == null || initial is MakefileExternalConfiguration) { "Configuration type is not a ${MakefileExternalConfiguration::class.java.simpleName}: ${initial?.javaClass?.name}" }
    return MakefileExternalBuildComponent(project, initial, parentConfigurable, isBuildTarget)
  }

  /**
   * These strings fix the stored XML format, so changing them stops previously saved elements from
   * deserializing.
   */
  private companion object {
    @Deprecated("Serialization key")
    private const val MAKE_ELEMENT: String = "make"

    @Deprecated("Serialization key")
    private const val TARGET_NAME_ATTRIBUTE: String = "targetName"
  }
}
