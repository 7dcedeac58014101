package com.jetbrains.cidr.lang.modulemap.resolve

/**
 * The platform a set of module maps was built for; each platform keeps its own bundled maps.
 */
interface ModuleMapPlatformType

/**
 * Marks a configuration whose platform no provider knows.
 */
object UnknownPlatform : ModuleMapPlatformType {
  override fun toString(): String = "UnknownPlatform"
}
