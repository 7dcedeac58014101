/*
 * Wraps one Makefile build target as an external build configuration of the "MAKE" type. The name
 * is read from the target once, the configuration is always enabled, and the type is the shared
 * Type object. copy builds a new wrapper around the same target and carries over copyable and user
 * data. equals and hashCode use the same four properties, so the two stay consistent.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.api.AbstractExternalConfigurationType
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

import icons.ClionMakefileIcons

import javax.swing.Icon

class MakefileExternalConfiguration(val target: MakefileBuildTarget) : UserDataHolderBase(), CLionExternalConfiguration {
  /**
   * The copy shares the target object; only the holder data is transferred to the new instance.
   */
  override fun copy(): CLionExternalConfiguration = MakefileExternalConfiguration(target).also {
    copyCopyableDataTo(it)
    copyUserDataTo(it)
  }

  // All MAKE targets are enabled
  override val isEnabled: Boolean
    get() = true
  /**
   * This is read once at construction, not on each access.
   */
  override val name: String = target.name
  override val type: CLionExternalConfiguration.Type
    get() = Type

  /**
   * "MAKE" is the identifier passed to the base type; the display name and icon come from the
   * bundle and icon set.
   */
  object Type : AbstractExternalConfigurationType("MAKE") {
    override val displayName: String = MakefileBundle.message("external.configuration.type.name")
    override val icon: Icon = ClionMakefileIcons.Makefile
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing javaClass means an instance of a subclass never equals an instance of this class.
    if (javaClass != other?.javaClass) return false

    other as MakefileExternalConfiguration

    if (target != other.target) return false
    if (type != other.type) return false
    if (name != other.name) return false
    if (isEnabled != other.isEnabled) return false

    return true
  }

  override fun hashCode(): Int {
    // Each field is folded in with the multiplier 31, in the same order that equals compares them.
    var result = target.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + isEnabled.hashCode()
    return result
  }
}
