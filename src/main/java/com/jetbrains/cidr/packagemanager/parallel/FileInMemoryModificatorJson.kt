/*
 * Keeps an in-memory ObjectNode of the JSON file at path in step with the disk. A VFS listener
 * queues a reload whenever an event touches path, and setting state queues a write back. Every
 * change of stateField is passed on to the subscribers. Write and read operations run as
 * TaskBuilder tasks under fileLock: they create the file from defaultContains if it is missing,
 * reload it, run the lambda and, for writes, save the result. Subclasses supply only the default
 * content.
 */
package com.jetbrains.cidr.packagemanager.parallel

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle.message
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder.Companion.taskBuilder
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.utils.JsonUtils

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.io.path.bufferedWriter
import kotlin.io.path.deleteIfExists
import kotlin.io.path.notExists
import kotlin.io.path.readText

abstract class FileInMemoryModificatorJson(val project: Project, val path: Path) {
    /**
     * Holds the last loaded or assigned node; null while the first load is pending, or when the
     * file is missing, unreadable or malformed.
     */
    private val stateField: AtomicProperty<ObjectNode?> = AtomicProperty(null)
    /**
     * CopyOnWriteArrayList lets subscribe run on any thread while afterChange is iterating the
     * list.
     */
    private val subscribers = CopyOnWriteArrayList<(ObjectNode?) -> Unit>()
    /**
     * Serializes every disk read and write done by the background reload and write tasks and by
     * the queued operations.
     */
    private val fileLock = ReentrantLock()
    private val objectMapper: ObjectMapper = ObjectMapper()

    init {
        // Subscribers run on whichever thread changes stateField, which is usually a background
        // task.
        stateField.afterChange { node -> subscribers.forEach { it(node) } }
        val connection = project.messageBus.connect()
        connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: MutableList<out VFileEvent>) {
                for (event in events) {
                    // Moves and renames check both the old and the new path, so the file appearing
                    // at path or leaving it both trigger a reload.
                    when (event) {
                        is VFileContentChangeEvent -> if (path == event.file.path.getSafePath()) launchRead()
                        is VFileCopyEvent -> if (event.findCreatedFile()?.path?.getSafePath() == path) launchRead()
                        is VFileCreateEvent -> if (event.file?.path?.getSafePath() == path) launchRead()
                        is VFileDeleteEvent -> if (path == event.file.path.getSafePath()) launchRead()
                        is VFileMoveEvent -> if (path == event.oldPath.getSafePath() || path == event.newPath.getSafePath()) launchRead()
                        is VFilePropertyChangeEvent -> if (event.isRename && (path == event.oldPath.getSafePath() || path == event.newPath.getSafePath())) launchRead()
                    }
                }
            }
        })
        // The first load is only queued here, so state stays null until that background task
        // finishes.
        launchRead()
    }

    /**
     * Returning null means the file cannot be created, and operations then fail.
     */
    abstract fun defaultContains(indicator: ProgressIndicator): ObjectNode?

    var state: ObjectNode?
        get() {
            return stateField.get()
        }
        set(value) {
            // Memory is updated at once, so a get right after a set sees the new value before the
            // disk write happens.
            stateField.set(value)
            launchWrite()
        }

    @RequiresBackgroundThread
    protected fun loadNodeFromFile(): ObjectNode? {
        // Any read or parse failure becomes null rather than an exception, so callers cannot tell
        // a missing file from a corrupt one.
        return try {
            JsonUtils.safeObjectNode(objectMapper.readTree(path.readText()))
        } catch (e: IOException) {
            null
        } catch (e: JsonProcessingException) { // for malformed files
            null
        } catch (e: JsonMappingException) { // for malformed files
            null
        }
    }

    @RequiresBackgroundThread
    protected fun saveNodeToFile(node: ObjectNode?) {
        if (node == null) {
            // A null node means the file is removed, if it is still there.
            path.deleteIfExists()
        } else {
            // The existing file is overwritten with pretty-printed JSON.
            path.bufferedWriter().use { objectMapper.writer(DefaultPrettyPrinter()).writeValue(it, node) }
        }
        // Refreshing makes the VFS notice the change, which can in turn fire this class's own
        // listener and queue a reload.
        LocalFileSystem.getInstance().refreshIoFiles(listOf(path.toFile()))
    }

    fun subscribe(operation: (ObjectNode?) -> Unit) = subscribers.add(operation)

    fun getObjectMapper(): ObjectMapper = objectMapper

    @RequiresBackgroundThread
    fun getReadyPathWithCreating(indicator: ProgressIndicator): Path? {
        // An existing file is never overwritten here; it is only reloaded.
        if (path.notExists()) {
            // Creates the file from defaultContains only when it is missing; a null default stops
            // creation and returns null without creating the file.
            val beginContainer = defaultContains(indicator) ?: return null
            path.bufferedWriter().use { writer ->
                objectMapper.writer(DefaultPrettyPrinter()).writeValue(writer, beginContainer)
            }
        }
        // The node is re-read from disk on every call, so operations work on the file's current
        // contents rather than a possibly stale node.
        stateField.set(loadNodeFromFile())
        return path
    }


    private fun loadNode(): ObjectNode? = state

    private fun saveNode(node: ObjectNode) {
        // This sets stateField directly rather than going through state, so no extra background
        // write is queued; the save happens synchronously inside the lock.
        stateField.set(node)
        saveNodeToFile(node)
    }

    /**
     * fileLock is held across creating, loading and the operation itself, so operations cannot
     * interleave with each other or with queued reloads and writes.
     */
    private fun <RESULT> addAbstractOperation(name: String, operation: (ObjectNode) -> RESULT): TaskBuilder<RESULT> =
        taskBuilder(project, name).task { progressIndicator ->
            fileLock.withLock {
                // Both failures return a CallEngineStatus with a null result and a
                // VcpkgExecutionFail that uses the same message twice.
                val readyPath = getReadyPathWithCreating(progressIndicator)
                    ?: return@task CallEngineStatus<RESULT>(
                    null,
                    VcpkgExecutionFail(
                        message("manifest.manager.unable.to.create.file", path.toString()),
                        message("manifest.manager.unable.to.create.file", path.toString())
                    )
                )

                // This is reached when the file exists but cannot be read or parsed.
                val mainNode = loadNode() ?: return@task CallEngineStatus<RESULT>(
                    null,
                    VcpkgExecutionFail(
                        message("json.file.modificator.error.read.json", readyPath.fileName),
                        message("json.file.modificator.error.read.json", readyPath.fileName)
                    )
                )

                CallEngineStatus(operation(mainNode))
            }
        }

    /**
     * The lambda mutates the node in place; the node is saved after the lambda returns, and only
     * then is its result returned.
     */
    fun <RESULT> addWriteOperation(adding: (ObjectNode) -> RESULT) =
        addAbstractOperation(message("json.file.modificator.update", path.fileName)) {
            val result = adding(it)
            saveNode(it)
            result
        }

    /**
     * Nothing is saved, yet the node is the same object held in stateField, so any change the
     * lambda makes shows in state without reaching the disk or the subscribers.
     */
    fun <RESULT> addSlowReadOperation(reading: (ObjectNode) -> RESULT) =
        addAbstractOperation(message("json.file.modificator.read", path.fileName)) {
            reading(it)
        }

    private fun launchRead() {
        object : Task.Backgroundable(project, message("json.file.modificator.read", path.fileName)) {
            override fun run(indicator: ProgressIndicator) {
                fileLock.withLock { stateField.set(loadNodeFromFile()) }
            }
        }.queue()
    }

    private fun launchWrite() {
        object : Task.Backgroundable(project, message("json.file.modificator.write", path.fileName)) {
            override fun run(indicator: ProgressIndicator) {
                // The write uses the value stateField holds when the task runs, not when it was
                // queued, so quick repeated sets can write the latest value more than once; a null
                // value deletes the file.
                fileLock.withLock { saveNodeToFile(stateField.get()) }
            }
        }.queue()
    }

    companion object {
        /**
         * Strings that Path.of rejects become null, so the path comparisons in the listener come
         * out false instead of throwing.
         */
        private fun String.getSafePath(): Path? {
            return try {
                Path.of(this)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
