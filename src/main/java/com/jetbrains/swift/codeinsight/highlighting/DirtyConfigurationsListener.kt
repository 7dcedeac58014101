/*
 * Gathers the resolve configurations affected by one batch of file changes and passes them to the
 * manager to invalidate. begin must run before onFileChange and done, because both read the two
 * collections it creates through !! and fail while they are null. done hands over the list, clears
 * both fields and then calls invalidate, so the next batch needs another begin. Each build
 * configuration is expanded once per batch.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.google.common.collect.ImmutableSet
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import gnu.trove.THashSet

class DirtyConfigurationsListener(fileTypes: ImmutableSet<FileType>, recursive: Boolean,
                                  private val metaData: XcodeMetaData, private val manager: PrebuildManager,
                                  private val project: Project, private val ocWorkspace: OCWorkspace
) : VirtualFilesOfTypeModifiedListener(fileTypes, recursive) {

    /**
     * Records build configurations already seen in this batch, so none is expanded twice.
     */
    private var dirtyBuildConfigurations: MutableSet<XCBuildConfiguration>? = null
    private var dirtyResolveConfigurations: MutableList<OCResolveConfiguration>? = null

    override fun begin() {
        dirtyBuildConfigurations = THashSet()
        dirtyResolveConfigurations = mutableListOf()
    }
    override fun onFileChange(file: VirtualFile, event: VFileEvent) {
        // Changes to files whose type is not in PrebuildManager.watchedFileTypes are dropped here.
        if (file.fileType !in PrebuildManager.watchedFileTypes) return
        val dirtyConfigurationsSets = dirtyResolveConfigurations!!
        val alreadyScanned = dirtyBuildConfigurations!!
        for (configuration in metaData.getBuildsConfigurationsForFile(file)) {
            // add returns false for a configuration seen earlier in the batch, which skips adding
            // its resolve configurations again.
            if (!alreadyScanned.add(configuration)) continue
            dirtyConfigurationsSets += metaData.getAllResolveConfigurations(configuration)
        }
    }

    override fun done() {
        val dirtyConfigurations = dirtyResolveConfigurations!!
        // Both fields are reset before invalidate runs, so a call after done without a new begin
        // fails on !!.
        dirtyBuildConfigurations = null
        dirtyResolveConfigurations = null
        manager.invalidate(project, dirtyConfigurations)
    }


}
