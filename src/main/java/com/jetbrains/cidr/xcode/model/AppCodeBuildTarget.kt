/*
 * Adapts a PBX target to the generic CIDR build-target interface by wrapping it and forwarding
 * each query to the target. Its build configurations are wrapped through the configuration
 * adapter. Wrappers come only from the companion's `adapt` extensions, because the constructor is
 * private.
 */
package com.jetbrains.cidr.xcode.model

import com.google.common.collect.Lists
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration.Companion.adapt

import javax.swing.Icon

import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.Contract

data class AppCodeBuildTarget<T : PBXTarget> private constructor(val target: T) : CidrBuildTarget<AppCodeBuildConfiguration> {
  /**
   * Throws NullPointerException if the target has no name.
   */
  override fun getName(): String = target.name!!
  override fun getProjectName(): String = target.projectName

  /**
   * Null when the icon utility has no icon for this target.
   */
  override fun getIcon(): Icon? = XcodeIconUtil.getIcon(target)

  override fun isExecutable(): Boolean = target.isExecutable

  /**
   * Guava's `Lists.transform` returns a lazy view, so each element access creates a fresh wrapper
   * and later changes to the target's list show through. Equal wrappers still compare equal,
   * because the data class compares the wrapped configuration.
   */
  override fun getBuildConfigurations(): List<AppCodeBuildConfiguration> =
    Lists.transform(target.buildConfigurations) { it.adapt() }

  companion object {
    // Non-null receiver variant, so Kotlin callers get a non-null result
    @JvmName("_adapt")
    fun <T : PBXTarget> T.adapt(): AppCodeBuildTarget<T> = AppCodeBuildTarget(this)

    /**
     * Java sees this as a static `adapt` that maps null to null.
     */
    @JvmStatic
    @Contract("!null -> !null; null -> null")
    fun <T: PBXTarget> T?.adapt(): AppCodeBuildTarget<T>? = this?.let { AppCodeBuildTarget(it) }
  }
}
