/*
 * Holds an installed package together with its triplet and description, compared by value over all
 * four fields. It converts to the form without a description and can be built from the form
 * without a triplet.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * An installed package of one triplet with its description, as `vcpkg list` shows it.
 */
class VCPKGTripletDescriptionPackage(name: String, version: VCPKGVersionWithPort?, val triplet: String, val description: String) :
  DisplayableDependencyPackage(name, version) {

  fun toVcpkgTripletPackage(): VCPKGTripletPackage = VCPKGTripletPackage(name, version, triplet)

  override fun toString(): String = if (version == null) "$name:$triplet" else "$name:$triplet $version"

  /**
   * Two entries are equal only when name, version, triplet and description all match.
   */
  override fun equals(other: Any?): Boolean =
    other is VCPKGTripletDescriptionPackage && name == other.name && version == other.version &&
    triplet == other.triplet && description == other.description

  /**
   * Mixes the same four fields as equals, so equal entries hash alike; a null version hashes as 0.
   */
  override fun hashCode(): Int = ((name.hashCode() * 31 + version.hashCode()) * 31 + triplet.hashCode()) * 31 + description.hashCode()

  companion object {
    fun withTriplet(pkg: VCPKGDescriptionPackage, triplet: String): VCPKGTripletDescriptionPackage =
      VCPKGTripletDescriptionPackage(pkg.name, pkg.version, triplet, pkg.description)
  }
}
