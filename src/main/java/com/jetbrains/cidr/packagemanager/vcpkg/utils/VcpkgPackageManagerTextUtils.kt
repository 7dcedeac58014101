/*
 * Formats package lists for task result messages, showing at most maxPackagesCount entries, one
 * per line, plus a localized line counting the hidden rest. Both methods truncate the same way.
 * The generic one prefixes a line separator and can wrap chosen entries in HTML bold tags, while
 * the update variant prints name, triplet and old-to-new versions.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.utils

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort

class VcpkgPackageManagerTextUtils(private val maxPackagesCount: Int = 5) {
    fun <T> getListOfPackagesOnOutput(
        list: List<T>,
        converter: (T) -> String,
        boldIf: ((T) -> Boolean)? = null
    ): String {
        val packagesNames = list
            .take(maxPackagesCount)
            .joinToString(separator = System.lineSeparator()) {
                val text = converter(it)
                boldIf?.let { bold -> if (bold(it)) "<b>$text</b>" else text } ?: text
            }
        // With 8 items and the default limit of 5, five lines are shown and the message receives
        // 3; at 5 or fewer items nothing is appended.
        val more = if (list.size > maxPackagesCount) {
            "${System.lineSeparator()}${PackageManagerBundle.message("vcpkg.toolwindow.task.successful.more",
                list.size - maxPackagesCount)}"
        } else ""
        return "${System.lineSeparator()}${packagesNames}${more}"
    }

    fun getPackagesWithUpdate(list: List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>): String {
        val packagesNames = list
            .take(maxPackagesCount)
            .joinToString(separator = System.lineSeparator()) {
                "${it.first.name}:${it.first.triplet}: ${it.second.first} -> ${it.second.second}"
            }
        val more = if (list.size > maxPackagesCount) {
            "${System.lineSeparator()}${PackageManagerBundle.message("vcpkg.toolwindow.task.successful.more", 
                list.size - maxPackagesCount)}"
        } else ""
        return "$packagesNames$more"
    }
}
