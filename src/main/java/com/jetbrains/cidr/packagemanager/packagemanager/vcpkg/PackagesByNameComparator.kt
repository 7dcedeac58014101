/*
 * Orders packages by name, comparing values only after casting both arguments.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage

class PackagesByNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Both arguments must be non-null VCPKGDescriptionPackage instances, or the cast throws.
        return compareValues((a as VCPKGDescriptionPackage).name, (b as VCPKGDescriptionPackage).name)
    }
}
