/*
 * Turns one JSON node for an installed package into a VCPKGTripletDescriptionPackage. Any missing
 * field falls back to an empty string. The version and port version are merged into one string
 * before parsing.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import com.jetbrains.cidr.packagemanager.utils.JsonUtils

private object ParseInstalledPackagesJsonMapper : (JsonNode) -> VCPKGTripletDescriptionPackage {
    override fun invoke(it: JsonNode): VCPKGTripletDescriptionPackage {
        val name = it["package_name"]?.let { node -> JsonUtils.getNlsSafeTextNodeNullable(node) } ?: ""
        // Despite its name, separator holds the plain version text.
        val separator = it["version"]?.asText() ?: ""
        // Example: version "1.2.3" with port_version "2" gives "1.2.3#2". With port_version "0" or
        // missing it gives "1.2.3#" only when missing, since an empty port is not "0".
        val version = it["port_version"]?.asText() ?: ""
        // port version "0" is the default and is not appended
        val versionWithPort =
            VcpkgOutputParser.parseVersionWithPort("$separator${if (version == "0") "" else "#$version"}")

        val tripletNode = it["triplet"]
        val triplet = tripletNode?.let { node -> JsonUtils.getNlsSafeTextNodeNullable(node) } ?: ""
        // Each element of the desc array becomes one line of the description.
        val description = it["desc"]?.joinToString("\n") { line -> line.asText() } ?: ""

        val vcpkgTripletDescriptionPackage = VCPKGTripletDescriptionPackage(
            name,
            versionWithPort,
            triplet,
            description
        )

        return vcpkgTripletDescriptionPackage
    }
}
