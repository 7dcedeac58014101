package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * A version and its port version, written by vcpkg as "1.2.13#2"; port version 0 is not written.
 */
data class VCPKGVersionWithPort(val vcpkgVersion: VCPKGVersion, val portVersion: Int = 0) {
  override fun toString(): String = if (portVersion == 0) vcpkgVersion.text else "${vcpkgVersion.text}#$portVersion"
}
