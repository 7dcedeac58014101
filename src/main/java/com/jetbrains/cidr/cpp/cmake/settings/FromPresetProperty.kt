/*
 * A property reference bound to one profile: get() reads that profile's boolean fromPreset on each
 * call and keeps no copy.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.jetbrains.cidr.cpp.cmake.CMakeSettings

import kotlin.jvm.internal.PropertyReference0Impl

internal class FromPresetProperty(private val profile: CMakeSettings.Profile) :
  PropertyReference0Impl(profile, CMakeSettings.Profile::class.java, "fromPreset", "getFromPreset()Z", 0) {
  override fun get(): Any? {
    return profile.fromPreset
  }
}
