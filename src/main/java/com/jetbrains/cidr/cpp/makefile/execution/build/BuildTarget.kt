/*
 * Stores a build target for XML: its name plus a list of BuildConfiguration entries. fromMake
 * converts a MakefileBuildTarget and each of its configurations into this form. asMake reverses
 * it, taking the project name from the given Project because that name is not stored.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection

@Tag("build-target")
internal class BuildTarget {
  @get:Attribute("name")
  var name: String? = null

  /**
   * No elementName is given, so each entry is written under its own build-configuration tag inside
   * the build-configurations wrapper.
   */
  @get:XCollection(propertyElementName = "build-configurations", style = XCollection.Style.v2)
  var configurations: MutableList<BuildConfiguration> = ArrayList()

  companion object {
    internal fun fromMake(target: MakefileBuildTarget): BuildTarget {
      return BuildTarget().also {
        it.name = target.getName()
        // The inner lambda's it is each configuration, which shadows the outer target.
        it.configurations.addAll(target.getBuildConfigurations().map { BuildConfiguration.fromMake(it) })
      }
    }
  }

  internal fun asMake(project: Project): MakefileBuildTarget? {
    // A stored target without a name attribute cannot be rebuilt, so null is returned.
    val name = name ?: return null
    return MakefileBuildTarget(project.name, name, configurations.map { it.asMake() })
  }
}
