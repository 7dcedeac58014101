/*
 * Gives the display text for a triplet package by using its toString, so the output follows that
 * class's format.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage

internal object UpgradeManagerTripletText : (VCPKGTripletPackage) -> String {

    override fun invoke(it: VCPKGTripletPackage): String {
        return it.toString()
    }
}
