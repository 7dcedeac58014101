/*
 * Turns a triplet package into display text with its own toString, for classic-mode upgrades.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage

internal object UpgradePackageClassicTripletText : (VCPKGTripletPackage) -> String {

    override fun invoke(it: VCPKGTripletPackage): String {
        return it.toString()
    }
}
