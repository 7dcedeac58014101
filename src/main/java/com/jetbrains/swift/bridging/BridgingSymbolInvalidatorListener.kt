/*
 * At project startup, subscribes to workspace change events. On each event, it passes the Swift
 * bridge virtual files held by the file symbol tables cache to that cache as dirty include files,
 * so they get invalidated.
 */
package com.jetbrains.swift.bridging

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.swift.symbols.SwiftBridgeVirtualFile

class BridgingSymbolInvalidatorListener : StartupActivity {
    override fun runActivity(project: Project) {
        // The connection has no disposable parent, so it lasts as long as the project's message
        // bus.
        project.messageBus.connect().subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
            override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
                val cache = FileSymbolTablesCache.getInstance(project)
                // Only bridge files are passed, so all other cached files keep their symbol
                // tables.
                val files = cache.cachedFiles.filterIsInstance<SwiftBridgeVirtualFile>()
                cache.invalidateDirtyIncludeFiles(files)
            }
        })
    }
}
