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
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallResult
import com.jetbrains.cidr.packagemanager.calling.TaskBuilder
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.utils.JsonUtils

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.io.path.bufferedWriter
import kotlin.io.path.readText
import kotlin.text.Charsets

/**
 * Represent thread-safe way to modify and watch a JSON file
 */
internal abstract class FileInMemoryModificatorJson(val project: Project, val path: Path) {
  /**
   * Every set of this property, from the file or from an assignment to state, runs the subscribers
   * through afterChange in the init block.
   */
  private val stateField = AtomicProperty<ObjectNode?>(null)
  private val subscribers = CopyOnWriteArrayList<(ObjectNode?) -> Unit>()
  /**
   * Serializes queued operations, so each one creates, reads and changes the file without another
   * operation running in between.
   */
  private val fileLock = ReentrantLock()

  val objectMapper = ObjectMapper()

  /**
   * Assigning state notifies subscribers at once, and the file is written later by a background
   * task using whatever value is current when that task runs.
   */
  var state: ObjectNode?
    set(newValue) {
      stateField.set(newValue)
      launchWrite()
    }
    get() = stateField.get()


  abstract fun defaultContains(indicator: ProgressIndicator): ObjectNode?

  @RequiresBackgroundThread
  protected fun loadNodeFromFile(): ObjectNode? {
    return try {
      val node = objectMapper.readTree(path.readText())
      JsonUtils.safeObjectNode(node)
    }
    catch (ignored: IOException) {
      null
    }
    catch (ignored: JsonProcessingException) {
      null
    }
    catch (ignored: JsonMappingException) {
      null
    }
  }

  @RequiresBackgroundThread
  protected fun saveNodeToFile(node: ObjectNode?) {
    // A null state deletes the file, if it still exists.
    if (node == null) {
      Files.deleteIfExists(path)
    }
    else {
      path.bufferedWriter(Charsets.UTF_8).use {
        val writer = objectMapper.writer(DefaultPrettyPrinter())
        writer.writeValue(it, node)
      }
    }
    // Refreshing the file system lets the IDE see the new content, which also raises change events
    // that queue a fresh read.
    LocalFileSystem.getInstance().refreshIoFiles(listOf(path.toFile()))
  }

  /**
   * Add an action to be called after every change of the in-memory state.
   * All actions will be called in the order of subscription.
   *
   * It will be called for the state that is set either
   *  * after the file is read
   *  * or after [state] is assigned
   *
   * @return true if subscribed successful
   */
  fun subscribe(operation: (ObjectNode?) -> Unit) = subscribers.add(operation)

  @RequiresBackgroundThread
  fun getReadyPathWithCreating(indicator: ProgressIndicator): Path? {
    // The file gets its default content only when it is absent; if defaultContains returns null,
    // no file is created and null is returned.
    if (Files.notExists(path)) {
      val node = defaultContains(indicator) ?: return null
      path.bufferedWriter(Charsets.UTF_8).use {
        val writer = objectMapper.writer(DefaultPrettyPrinter())
        writer.writeValue(it, node)
      }
    }
    // This sets stateField directly, so it notifies subscribers but does not queue a write.
    stateField.set(loadNodeFromFile())
    return path
  }

  private fun loadNode() = state

  private fun saveNode(newValue: ObjectNode?) {
    // Written at once, under the operation's lock, so the next operation reloads what this one saved.
    stateField.set(newValue)
    saveNodeToFile(newValue)
  }

  private fun <RESULT> addAbstractOperation(name: String,
                                            operation: (ObjectNode) -> RESULT): TaskBuilder<RESULT> {
    return TaskBuilder(project, name) { progressIndicator ->
      var result: RESULT? = null
      fileLock.withLock {
        // Returning from inside withLock still releases the lock before the error result is
        // produced.
        getReadyPathWithCreating(progressIndicator) ?: return@TaskBuilder CallResult.Error(
          VcpkgExecutionFail(
            PackageManagerBundle.message("manifest.manager.unable.to.create.file", path.toString()),
            PackageManagerBundle.message("manifest.manager.unable.to.create.file", path.toString())))

        val mainNode = loadNode() ?: return@TaskBuilder CallResult.Error(
          VcpkgExecutionFail(
            PackageManagerBundle.message("json.file.modificator.error.read.json", path.fileName),
            PackageManagerBundle.message("json.file.modificator.error.read.json", path.fileName)))

        // The operation runs on the in-memory node while the lock is held; the node is the same
        // object that state holds.
        result = operation(mainNode)
      }
      CallResult.Success(result)
    }
  }

  /**
   * Add write operation for the file.
   * These operations will be executed one by one.
   * The order of execution corresponds to the order of calling this method.
   * These operations may be performed after the IDE context changes where they are called.
   * After these operation will be done, subscribe list will be called.
   *
   */
  fun <RESULT> addWriteOperation(adding: (ObjectNode) -> RESULT): TaskBuilder<RESULT> {
    return addAbstractOperation(
      PackageManagerBundle.message("json.file.modificator.update", path.fileName)
    ) {
      val result = adding(it)
      // Saving back the same node still notifies subscribers and writes the file, which makes
      // the in-place changes persistent.
      saveNode(it)
      result
    }
  }

  /**
   * Add read operation for the file.
   * These operations will be executed one by one.
   * The order of execution corresponds to the order of calling this method.
   * These operations will not be ends with state saving, but saving state is not forbidden.
   * These operations do not guarantee read latest version of file
   */
  fun <RESULT> addSlowReadOperation(reading: (ObjectNode) -> RESULT): TaskBuilder<RESULT> {
    return addAbstractOperation(
      PackageManagerBundle.message("json.file.modificator.read", path.fileName)
    ) {
      reading(it)
    }
  }

  private fun launchRead() {
    object : Task.Backgroundable(project, PackageManagerBundle.message("json.file.modificator.read", path.fileName)) {
      override fun run(indicator: ProgressIndicator) {
        fileLock.withLock { stateField.set(loadNodeFromFile()) }
      }
    }.queue()
  }

  private fun launchWrite() {
    object : Task.Backgroundable(project, PackageManagerBundle.message("json.file.modificator.write", path.fileName)) {
      override fun run(indicator: ProgressIndicator) {
        fileLock.withLock { saveNodeToFile(stateField.get()) }
      }
    }.queue()
  }

  init {
    stateField.afterChange { subscribers.forEach { action -> action(it) } }

    project.messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: MutableList<out VFileEvent>) {
        for (fileEvent in events) {
          when (fileEvent) {
            is VFileContentChangeEvent -> {
              if (fileEvent.file.toNioPathOrNull() == path) {
                // Reads are queued as tasks, so a change made through state may be notified again
                // once the file is read back.
                launchRead()
              }
            }
            is VFileCreateEvent -> {
              if (fileEvent.file?.toNioPathOrNull() == path) {
                launchRead()
              }
            }
            is VFileCopyEvent -> {
              if (fileEvent.findCreatedFile()?.toNioPathOrNull() == path) {
                launchRead()
              }
            }
            is VFileMoveEvent -> {
              if (fileEvent.oldPath.toNioPathOrNull() == path ||
                  fileEvent.newPath.toNioPathOrNull() == path) {
                launchRead()
              }
            }
            is VFilePropertyChangeEvent -> {
              // Only a rename whose old or new path equals this path triggers a read.
              if (fileEvent.isRename &&
                  (fileEvent.oldPath.toNioPathOrNull() == path ||
                   fileEvent.newPath.toNioPathOrNull() == path)) {
                launchRead()
              }
            }
            is VFileDeleteEvent -> {
              // After a delete, the read fails and returns null, so subscribers see a null state.
              if (fileEvent.file.toNioPathOrNull() == path) {
                launchRead()
              }
            }
          }
        }
      }
    }
    )
    // The first load happens in the background, so state stays null until that read finishes.
    launchRead()
  }
}
