/*
 * Joins a package's name and triplet with a colon, so name zlib and triplet x64-windows give
 * zlib:x64-windows.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.vcpkg.PackageNameWithTriplet

private object PackageNameWithTripletFormatter : (PackageNameWithTriplet) -> String {
    override fun invoke(pkg: PackageNameWithTriplet): String {
        return "${pkg.name}:${pkg.triplet}"
    }
}
