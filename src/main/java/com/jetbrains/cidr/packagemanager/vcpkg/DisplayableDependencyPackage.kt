/*
 * Pairs a dependency name with an optional version and a readable toString.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

open class DisplayableDependencyPackage(val name: String, val version: VCPKGVersionWithPort?) {
  override fun toString(): String {
    return "DisplayableDependencyPackage(name='$name', version=$version)"
  }
}
