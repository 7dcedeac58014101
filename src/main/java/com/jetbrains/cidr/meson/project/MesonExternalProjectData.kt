/*
 * Holds a Meson profile's name, build targets and version string as external-system project data,
 * registered under a key that is processed after project data.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.util.Version

data class MesonExternalProjectData(
  val profileName: String,
  val targets: List<Target> = emptyList(),
  private val myMesonVersion: String) {

  /**
   * Stores the version as its string form, so the primary constructor keeps one representation.
   */
  constructor(profileName: String, targets: List<Target>, mesonVersion: Version) : this(profileName, targets, mesonVersion.toString())

  /**
   * Parsed once from the stored string and excluded from serialization; null if the string cannot
   * be parsed.
   */
  @Transient
  val mesonVersion: Version? = Version.parseVersion(myMesonVersion)


  companion object {
    // Weight one above the project key, so this data is handled after project nodes.
    val DATA_KEY = Key.create<MesonExternalProjectData>(MesonExternalProjectData::class.java, ProjectKeys.PROJECT.processingWeight + 1)
  }

  data class Target(
    val name: String,
    val type: Type,
    val outputFile: String?,
    val sources: List<String>,
    val resolveConfigurationId: String
  ) {
    enum class Type {
      Executable, Library, Custom, Other
    }
  }
}
