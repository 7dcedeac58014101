package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * A package of one triplet, as vcpkg names it: "zlib:x64-linux".
 */
data class PackageNameWithTriplet(val name: String, val triplet: String) {
  override fun toString(): String = "$name:$triplet"
}
