/*
 * Decides whether a triplet package belongs to a chosen list of displayable packages, matching by
 * name.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage

internal class UpgradePackageClassicMatcher(val pkg: List<DisplayableDependencyPackage>) :
    (VCPKGTripletPackage) -> Boolean {

    override fun invoke(other: VCPKGTripletPackage): Boolean {
        // Only names are compared, so a package matches on any triplet, and an empty list matches
        // nothing.
        return pkg.any { it.name == other.name }
    }
}
