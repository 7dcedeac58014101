/*
 * Locates the system packages named in a Swift package manifest on the host. One implementation is
 * picked per platform: brew on macOS and apt elsewhere. resolvePaths silently drops packages whose
 * path does not resolve. isInstalled treats a package as present if its path resolves or `which`
 * finds it, unless tests fix the answer through installedInTests.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.system

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import org.jetbrains.annotations.TestOnly

interface SwiftPackageManagerSystemModuleResolver {
    fun resolvePath(packageName: String): String?

    fun resolvePaths(packageNames: Collection<String>): List<String> = packageNames.mapNotNull { resolvePath(it) }

    /**
     * When installedInTests is set, it replaces every lookup, so tests launch no process.
     */
    fun isInstalled(packageName: String): Boolean = if (installedInTests != null)
        installedInTests!!.contains(packageName)
    else {
        resolvePath(packageName) != null || !ExecUtil.execAndReadLine(GeneralCommandLine("which", packageName)).isNullOrBlank()
    }

    companion object {
        /**
         * This is evaluated once from the host OS. isApplicable compares each provider's kind
         * against this value.
         */
        val systemPackageKind = if (SystemInfo.isMac) SwiftPackageManifest.SystemPackageKind.BREW else SwiftPackageManifest.SystemPackageKind.APT
        val instance: SwiftPackageManagerSystemModuleResolver = when (systemPackageKind) {
            SwiftPackageManifest.SystemPackageKind.BREW -> BrewResolver()
            SwiftPackageManifest.SystemPackageKind.APT -> AptResolver()
        }
        var installedInTests: Set<String>? = null
            @TestOnly set

        fun isApplicable(provider: SwiftPackageManifest.SystemPackageProvider): Boolean = provider.kind == systemPackageKind
    }
}
