/*
 * Holds a mutable copy of a MakefileBuildConfiguration that can be written to XML, with the xmlb
 * annotations mapping each property to an element or attribute. fromMake copies an immutable
 * configuration in, and asMake builds one back from the stored fields.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection

@Tag("build-configuration")
internal class BuildConfiguration {
  /**
   * Each target string is written as one make-target element inside a make-targets wrapper
   * element.
   */
  @get:XCollection(propertyElementName = "make-targets", elementName = "make-target", valueAttributeName = "", style = XCollection.Style.v2)
  var makeTargets: MutableList<String> = ArrayList()

  @get:Attribute("toolchainName")
  var toolchainName: String? = null

  /**
   * Defaults to REGULAR, the same default as MakefileBuildConfiguration, so an entry without this
   * attribute reads back as REGULAR.
   */
  @get:Attribute("category")
  var category : MakefileBuildConfiguration.Category = MakefileBuildConfiguration.Category.REGULAR

  companion object {
    internal fun fromMake(configuration: MakefileBuildConfiguration): BuildConfiguration {
      return BuildConfiguration().apply {
        // The targets are appended to this instance's own new list rather than sharing the source
        // list.
        makeTargets.addAll(configuration.makeTargets)
        toolchainName = configuration.toolchainName
        category = configuration.category
      }
    }
  }

  internal fun asMake(): MakefileBuildConfiguration {
    return MakefileBuildConfiguration(makeTargets, toolchainName, category)
  }
}
