/*
 * Checks two helpers used when upgrading vcpkg packages in classic mode. The matcher built from
 * the selected dependency packages accepts installed triplet packages by name alone.
 * PackagesByNameComparator orders description packages alphabetically by name.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.PackagesByNameComparator
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpgradePackageClassicMatcherTest {
    @Test
    fun `matches by name whatever the triplet, and an empty list matches nothing`() {
        val matcher = UpgradePackageClassicMatcher(listOf(DisplayableDependencyPackage("zlib", null)))
        // The same package under two triplets matches both times, since the triplet plays no part.
        assertTrue(matcher(VCPKGTripletPackage("zlib", null, "x64-windows")))
        assertTrue(matcher(VCPKGTripletPackage("zlib", null, "x64-linux")))
        assertFalse(matcher(VCPKGTripletPackage("fmt", null, "x64-linux")))
        // With no selected packages, no installed package matches.
        assertFalse(UpgradePackageClassicMatcher(emptyList())(VCPKGTripletPackage("zlib", null, "x64-linux")))
    }

    @Test
    fun `packages sort by name`() {
        val sorted = listOf("zlib", "boost", "fmt").map { VCPKGDescriptionPackage(it, null, "") }
            .sortedWith(PackagesByNameComparator<Any>())
        assertEquals(listOf("boost", "fmt", "zlib"), sorted.map { it.name })
    }
}
