/*
 * Before a delete or move is applied, checks whether the file is a header map, a module map or
 * all-product-headers.yaml under a cached intermediates directory. If it is, the listener bumps
 * that cache's deleteTracker. The cache map is copied under its lock, so the event loop runs
 * without holding it.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.util.containers.FileCollectionFactory
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File

class IntermediatesFileListener(private val metaData: XcodeMetaData, private val manager: PrebuildManager, private val project: Project, private val ocWorkspace: OCWorkspace) : BulkFileListener {

    /**
     * Only the file name is tested first. For example, Foo.hmap under a key directory returns that
     * directory, and any other name returns null.
     */
    private fun findAncestorIfMatching(file: VirtualFile, intermediatesDirs: Collection<File>): File? = when {
        FileUtilRt.fileNameEquals(file.name, "all-product-headers.yaml") ||
                FileUtilRt.extensionEquals(file.name, "modulemap") ||
                FileUtilRt.extensionEquals(file.name, "hmap") ->
            intermediatesDirs.find { VfsUtil.isAncestor(it, VfsUtil.virtualToIoFile(file), false) }
        else -> null
    }

    override fun before(events: List<VFileEvent>) {
        // The canonical copy makes the ancestor test ignore differences in path spelling. Removals
        // below change only the copy.
        val intermediatesDirs = synchronized(manager.prebuildCaches) {
            FileCollectionFactory.createCanonicalFileMap(manager.prebuildCaches)
        }
        for (event in events) {
            if (event !is VFileDeleteEvent && event !is VFileMoveEvent) continue
            val file = event.file!!
            val intermediatesDir = findAncestorIfMatching(file, intermediatesDirs.keys)
            if (intermediatesDir != null) {
                // Removing the directory from the copy means later events under it in this batch
                // find no match, so each tracker is bumped at most once per call.
                val cache = intermediatesDirs.remove(intermediatesDir)
                cache?.deleteTracker?.incModificationCount()
            }

        }
    }
}
