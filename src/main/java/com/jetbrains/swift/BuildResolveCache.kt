/*
 * Builds the Swift resolve cache for a project and copies it into a target directory. configure
 * sets the global building flags on SwiftCachedResolveService and CidrZipBackedCache, and
 * buildCache then rebuilds the symbol tables, builds the resolve cache and copies it to
 * "resolve_cache".
 */
package com.jetbrains.swift

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrZipBackedCache
import com.jetbrains.cidr.lang.symbols.symtable.OCSymbolTablesBuildingActivity
import com.jetbrains.swift.codeinsight.resolve.AppCodeSwiftCachedResolveIOCache
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveIOCache
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveService
import java.io.File

internal object BuildResolveCache : Task {
    override fun configure() {
        SwiftCachedResolveService.building = true
        CidrZipBackedCache.buildingCache = true
    }

    override fun buildCache(targetDir: File, project: Project) {
        println("building resolve cache...")
        // Symbol tables are rebuilt before the resolve service builds its cache.
        OCSymbolTablesBuildingActivity.getInstance(project).rebuildSymbols()
        SwiftCachedResolveService.getInstance(project).buildCache()

        // The cast throws ClassCastException if the registered instance is another implementation.
        val cache = SwiftCachedResolveIOCache.getInstance() as AppCodeSwiftCachedResolveIOCache
        copyModulesCache(cache, File(targetDir, "resolve_cache"), "Swift resolve cache", project)
    }
}
