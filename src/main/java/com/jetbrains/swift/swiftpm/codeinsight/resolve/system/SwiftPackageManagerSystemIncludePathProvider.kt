/*
 * Supplies extra library search paths for a resolve configuration from the system-package
 * providers in the Swift package workspace state. Only providers whose kind matches the host's
 * package manager are resolved, through the shared resolver instance. The list is cached per
 * configuration and tied to the workspace reload tracker, so a package reload forces it to be
 * recomputed.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.system

import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.module.SwiftCustomIncludePathProvider
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

internal class SwiftPackageManagerSystemIncludePathProvider : SwiftCustomIncludePathProvider {
    override fun getCustomLibrarySearchPaths(configuration: OCResolveConfiguration): List<String> {
        val project = configuration.project

        val workspace = SwiftPackageManagerWorkspace.getInstance(project)
        // Projects without a Swift package get no paths and never create a cache entry.
        if (!workspace.hasSwiftPackageProject()) return emptyList()

        return CachedValuesManager.getManager(project).getCachedValue(configuration) {
            val state = workspace.state
            // Provider lists from all map entries are merged into one. A missing state or map
            // gives no providers.
            val providers = state?.systemTargetsProviders?.values?.flatten() ?: emptyList()

            val systemPaths = providers.mapNotNull { provider ->
                if (SwiftPackageManagerSystemModuleResolver.isApplicable(provider)) {
                    return@mapNotNull SwiftPackageManagerSystemModuleResolver.instance.resolvePaths(provider.packages)
                }

                return@mapNotNull null
            }.flatten()

            // The reload tracker is the only dependency, so the cached paths stay valid until the
            // workspace reloads.
            CachedValueProvider.Result(systemPaths, workspace.reloadTracker)
        }
    }
}
