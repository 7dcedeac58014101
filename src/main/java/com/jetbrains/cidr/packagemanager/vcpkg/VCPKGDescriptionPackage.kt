package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * A port of the vcpkg registry with its description, as `vcpkg search` lists it.
 */
class VCPKGDescriptionPackage(name: String, version: VCPKGVersionWithPort?, val description: String) :
  DisplayableDependencyPackage(name, version) {

  override fun toString(): String = if (version == null) name else "$name $version"

  override fun equals(other: Any?): Boolean =
    other is VCPKGDescriptionPackage && name == other.name && version == other.version && description == other.description

  override fun hashCode(): Int = (name.hashCode() * 31 + version.hashCode()) * 31 + description.hashCode()
}
