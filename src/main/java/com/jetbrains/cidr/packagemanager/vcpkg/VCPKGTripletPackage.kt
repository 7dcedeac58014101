/*
 * Holds a package name, version and triplet, compared by value over all three; two null versions
 * count as equal and hash as 0.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * A package built for one triplet, e.g. zlib:x64-linux 1.3.1.
 */
class VCPKGTripletPackage(name: String, version: VCPKGVersionWithPort?, val triplet: String) :
  DisplayableDependencyPackage(name, version) {

  override fun toString(): String = if (version == null) "$name:$triplet" else "$name:$triplet $version"

  override fun equals(other: Any?): Boolean =
    other is VCPKGTripletPackage && name == other.name && version == other.version && triplet == other.triplet

  override fun hashCode(): Int = (name.hashCode() * 31 + version.hashCode()) * 31 + triplet.hashCode()

  companion object {
    // Keeps only the name and version of the given package and adds the triplet, so any
    // description is dropped.
    fun withTriplet(pkg: DisplayableDependencyPackage, triplet: String): VCPKGTripletPackage =
      VCPKGTripletPackage(pkg.name, pkg.version, triplet)
  }
}
