/*
 * Tests whether a package matches any of the given dependency packages by name alone, ignoring the
 * triplet; an empty list matches nothing.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.PackageNameWithTriplet

private class RemovedPackageMatcher(private val pkgs: List<DisplayableDependencyPackage>)
    : (PackageNameWithTriplet) -> Boolean {
    override fun invoke(pkg: PackageNameWithTriplet): Boolean {
        return pkgs.any { dependencyPkg -> dependencyPkg.name == pkg.name }
    }
}
