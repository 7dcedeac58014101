/*
 * Adapts an Xcode build configuration model object to the generic CIDR build-configuration
 * interface by wrapping it. The companion's two `adapt` extensions are the only way to build a
 * wrapper, since the constructor is private.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.execution.CidrBuildConfiguration

import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.Contract

data class AppCodeBuildConfiguration private constructor(val buildConfiguration: XCBuildConfiguration) : CidrBuildConfiguration {
  /**
   * Computed on each access; `!!` throws NullPointerException when the wrapped configuration has
   * no name.
   */
  override val name: String get() = buildConfiguration.name!!

  companion object {
    // Non-null receiver variant, so Kotlin callers get a non-null result
    @JvmName("_adapt")
    fun <T : XCBuildConfiguration> T.adapt(): AppCodeBuildConfiguration = AppCodeBuildConfiguration(this)

    /**
     * Nullable-receiver variant, exposed to Java as a static `adapt`; both variants would
     * otherwise share one JVM signature.
     */
    @JvmStatic
    @Contract("!null -> !null; null -> null")
    fun <T : XCBuildConfiguration> T?.adapt(): AppCodeBuildConfiguration? = this?.let { AppCodeBuildConfiguration(it) }
  }
}
