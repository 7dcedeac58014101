package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The one way to the state of a memory view document: its text, the address space of its regions and its data
 * cache. They are read and changed together, under one lock, so they always agree: reads within a read action,
 * edits within a write action.
 */
class CidrMemoryDocAccess<T>(dataProvider: CidrMemoryData.DataProvider<T>, virtualFile: MemoryViewFile) {
  /**
   * The state an access sees. It is handed both as the receiver and as the argument of the access.
   */
  class DocAccessScope<T> internal constructor(
    val document: DocumentEx,
    val addressSpace: MutableAddressSpace<DocRegion<T>>,
    val data: CidrMemoryData<T>,
  )

  private val lock = ReentrantReadWriteLock()
  private val scope: DocAccessScope<T> = DocAccessScope(
    FileDocumentManager.getInstance().getDocument(virtualFile) as DocumentEx,
    mutableAddressSpace(),
    CidrMemoryData(dataProvider),
  )

  fun <R> read(access: DocAccessScope<T>.(DocAccessScope<T>) -> R): R =
    runReadAction { lock.read { scope.access(scope) } }

  /** A read on the event thread, where a read action is always allowed. */
  fun <R> readOnEdt(access: DocAccessScope<T>.(DocAccessScope<T>) -> R): R = read(access)

  fun <R> edit(access: DocAccessScope<T>.(DocAccessScope<T>) -> R): R =
    runWriteAction { lock.write { scope.access(scope) } }

  /** An edit run on the event thread, as document changes are. */
  suspend fun <R> editSuspend(access: DocAccessScope<T>.(DocAccessScope<T>) -> R): R =
    withContext(Dispatchers.EDT) { edit(access) }
}
