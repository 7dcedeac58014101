/*
 * Listens for workspace changes. When resolve configurations change, it removes and disposes every
 * prebuild cache whose intermediates directory no current "XcodeMetaData" configuration uses.
 * Caches are disposed while both the map lock and the cache's own lock are held.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.containers.FileCollectionFactory
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class PrebuildWorkspaceListener(private val metaData: XcodeMetaData, private val manager: PrebuildManager, private val project: Project, private val ocWorkspace: OCWorkspace) : OCWorkspaceListener {

    override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
        if (event.resolveConfigurationsChanged()) {
            removeStaleCaches()
        }
    }

    // Disposes caches whose intermediates dir no longer belongs to any resolve configuration
    private fun removeStaleCaches() {
        // Configurations whose intermediates directory is null add nothing to the set. The
        // canonical set makes the test below ignore differences in path spelling.
        val ocResolveConfigurations = ocWorkspace.getConfigurations("XcodeMetaData")
        val newIntermediateDirs = ocResolveConfigurations.mapNotNullTo(FileCollectionFactory.createCanonicalFileSet()) { PrebuildManager.getIntermediatesDir(it) }
        synchronized(manager.prebuildCaches) {
            manager.prebuildCaches.entries.removeIf {
                // Entries still in use return false and are kept.
                if (it.key in newIntermediateDirs) return@removeIf false
                // The cache lock is taken inside the map lock, so code holding a cache lock and
                // then locking the map could deadlock against this.
                synchronized(it.value) {
                    Disposer.dispose(it.value)
                    return@synchronized true
                }
            }
        }
    }
}
