/*
 * Forwards file system changes to the clang language service and its indexer, whichever of them
 * has started. after() looks both up once per batch, stops if neither is running, and then sends
 * each event to a handler by its type. Moves and renames are reported to both as
 * notifyDocumentMoved with the old and new URLs, and saves as notifyDocumentSaved. All other
 * events are ignored.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.listeners

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

class ClangdBulkFilesListener(
    private val provider: ClangLanguageServiceProvider
) : BulkFileListener {
    override fun after(events: MutableList<out VFileEvent>) {
        val service = provider.getIfStarted()
        val indexer = provider.getIfStartedIndexer()

        // Nothing to notify when neither is running; each handler below still takes either one as
        // possibly null.
        if (service == null && indexer == null) return

        events.forEach { event ->
            when (event) {
                is VFileMoveEvent -> handleMove(event, service, indexer)
                is VFilePropertyChangeEvent -> handlePropertyChange(event, service, indexer)
                is VFileContentChangeEvent -> handleContentChange(event, service, indexer)
            }
        }
    }

    private fun handleMove(event: VFileMoveEvent, service: ClangLanguageService?, indexer: ClangLanguageService?) {
        val file = event.file
        val oldUrl = event.oldParent.url + "/" + file.name
        val newUrl = file.url

        // Each receiver is skipped when it is null, and the service is notified before the
        // indexer.
        service?.notifyDocumentMoved(file, oldUrl, newUrl)
        indexer?.notifyDocumentMoved(file, oldUrl, newUrl)
    }

    private fun handlePropertyChange(
        event: VFilePropertyChangeEvent,
        service: ClangLanguageService?,
        indexer: ClangLanguageService?,
    ) {
        // Only renames are forwarded, as moves; other property changes are ignored.
        if (event.propertyName != VirtualFile.PROP_NAME) return

        // A rename to the same name is not reported.
        if (event.newValue == event.oldValue) return
        val newName = event.newValue as String

        val file = event.file
        val newUrl = file.url

        assert(newUrl.endsWith(newName))
        val oldName = event.oldValue as String
        val oldUrl = newUrl.substring(0, newUrl.length - newName.length) + oldName

        service?.notifyDocumentMoved(file, oldUrl, newUrl)
        indexer?.notifyDocumentMoved(file, oldUrl, newUrl)
    }

    private fun handleContentChange(
        event: VFileContentChangeEvent,
        service: ClangLanguageService?,
        indexer: ClangLanguageService?,
    ) {
        // Content changes that do not come from saving a document are ignored.
        if (!event.isFromSave) return

        val file = event.file

        service?.notifyDocumentSaved(file)
        indexer?.notifyDocumentSaved(file)
    }
}
