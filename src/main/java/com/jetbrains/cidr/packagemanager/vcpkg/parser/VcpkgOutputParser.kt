package com.jetbrains.cidr.packagemanager.vcpkg.parser

import com.jetbrains.cidr.packagemanager.vcpkg.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersion
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort

/**
 * Reads the console output of the vcpkg commands the package manager runs.
 *
 * vcpkg lists the packages of a plan in sections headed "The following packages will be built and
 * installed:", "... will be rebuilt:", "... will be removed:" or "... are already installed:", one
 * package a line, indented, e.g. "  * zlib[core]:x64-linux@1.3.1" or "    zlib:x64-linux -> 1.3.1".
 */
object VcpkgOutputParser {
  /** name, optional [features], triplet, then either "@version" or "-> version". */
  private val PACKAGE_LINE = Regex("^\\s+(?:\\*\\s+)?([A-Za-z0-9_.-]+)(?:\\[[^]]*])?:([A-Za-z0-9_-]+)(?:@(\\S+)|\\s*->\\s*(\\S+))?.*$")

  /** "zlib:x64-linux    1.2.11#9 -> 1.2.13" in the output of `vcpkg update`. */
  private val UPDATE_LINE = Regex("^\\s+([A-Za-z0-9_.-]+):([A-Za-z0-9_-]+)\\s+(\\S+)\\s*->\\s*(\\S+)\\s*$")

  /** "Removing 1/2 zlib:x64-linux" or "Removing package zlib:x64-linux..." */
  private val REMOVING_LINE = Regex("^Removing (?:\\d+/\\d+ |package )?([A-Za-z0-9_.-]+):([A-Za-z0-9_-]+)")

  private const val HEADER = "The following packages "

  /**
   * "1.2.13#2" gives version 1.2.13 with port version 2; no "#" or an empty port gives port version
   * 0. A blank text gives null.
   */
  fun parseVersionWithPort(text: String): VCPKGVersionWithPort? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    val version = trimmed.substringBefore('#')
    if (version.isEmpty()) return null
    val port = trimmed.substringAfter('#', "").toIntOrNull() ?: 0
    return VCPKGVersionWithPort(VCPKGVersion.parse(version), port)
  }

  /**
   * The packages of the sections whose header passes [isSection], in output order, each once.
   */
  private fun sectionPackages(output: String, isSection: (String) -> Boolean): List<VCPKGTripletPackage> {
    val result = LinkedHashSet<VCPKGTripletPackage>()
    var inSection = false
    for (line in output.lineSequence().map { it.trimEnd('\r') }) {
      if (line.startsWith(HEADER)) {
        inSection = isSection(line)
        continue
      }
      if (!inSection) continue
      val match = PACKAGE_LINE.matchEntire(line)
      if (match == null) {
        // The first line that is not a package line ends the section.
        inSection = false
        continue
      }
      val (name, triplet, atVersion, arrowVersion) = match.destructured
      val version = parseVersionWithPort(atVersion.ifEmpty { arrowVersion })
      result.add(VCPKGTripletPackage(name, version, triplet))
    }
    return result.toList()
  }

  /**
   * The packages that `vcpkg install` built and installed, and those it found already installed.
   */
  fun parseInstallConsoleOutput(output: String): List<VCPKGTripletPackage> =
    sectionPackages(output) { it.contains("will be built and installed") || it.contains("are already installed") }

  /**
   * The packages that `vcpkg upgrade --no-dry-run` rebuilt.
   */
  fun parseUpgradeConsoleOutput(output: String): List<VCPKGTripletPackage> =
    sectionPackages(output) { it.contains("will be rebuilt") }

  /**
   * The packages that `vcpkg remove` removed, from its "will be removed" section and its
   * "Removing ..." lines, each once.
   */
  fun parseRemoveConsoleOutput(output: String): List<PackageNameWithTriplet> {
    val result = LinkedHashSet<PackageNameWithTriplet>()
    sectionPackages(output) { it.contains("will be removed") }.forEach { result.add(PackageNameWithTriplet(it.name, it.triplet)) }
    for (line in output.lineSequence()) {
      val match = REMOVING_LINE.find(line.trim()) ?: continue
      result.add(PackageNameWithTriplet(match.groupValues[1], match.groupValues[2]))
    }
    return result.toList()
  }

  /**
   * The installed packages that differ from their ports, as `vcpkg update` lists them, with the
   * installed and the port version.
   */
  fun parseUpdateConsoleOutput(output: String): List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>> {
    return output.lineSequence().mapNotNull { line ->
      val match = UPDATE_LINE.matchEntire(line.trimEnd('\r')) ?: return@mapNotNull null
      val (name, triplet, from, to) = match.destructured
      val fromVersion = parseVersionWithPort(from) ?: return@mapNotNull null
      val toVersion = parseVersionWithPort(to) ?: return@mapNotNull null
      PackageNameWithTriplet(name, triplet) to (fromVersion to toVersion)
    }.toList()
  }
}
