package com.jetbrains.cidr.cpp.execution.external.build

import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.UUID
import javax.swing.Icon

/**
 * A target built by external tools; [triple] is the project name it belongs to. The id stays the
 * same across renames, which is how renames are told apart from a removal and an addition.
 */
class CLionExternalBuildTarget(
  private val name: String,
  val triple: String,
  private val configurations: List<CLionExternalBuildConfiguration>,
  val defaultType: CLionExternalConfiguration.Type?,
  val id: UUID = UUID.randomUUID()
) : CidrBuildTarget<CLionExternalBuildConfiguration> {
  override fun getName(): String = name

  override fun getProjectName(): String = triple

  override fun getBuildConfigurations(): List<CLionExternalBuildConfiguration> = configurations

  override fun getIcon(): Icon? = defaultType?.icon

  override fun isExecutable(): Boolean = false

  /**
   * Null when the target has no configurations.
   */
  fun defaultConfiguration(): CLionExternalBuildConfiguration? = configurations.firstOrNull()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CLionExternalBuildTarget) return false
    return id == other.id && name == other.name && triple == other.triple && configurations == other.configurations && defaultType == other.defaultType
  }

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = name
}
