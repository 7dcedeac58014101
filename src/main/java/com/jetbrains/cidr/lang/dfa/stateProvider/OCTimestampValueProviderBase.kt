package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.psi.PsiFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one timestamped value per file and lets callers wait for the value of a given timestamp.
 */
open class OCTimestampValueProviderBase<T>(fileKeyName: String) {
  private val storage = OCTimestampValueStorage<T>(fileKeyName)
  private val mutex = Mutex()
  private val requests = mutableListOf<Request<T>>()

  /** Stores [value] and its [timestamp] in a storage and resolves any unresolved requests for the timestamp
   * with this [timestamp]
   * */
  suspend fun store(value: T, timestamp: Long, file: PsiFile) {
    mutex.withLock {
      storage.store(value, timestamp, file)
      // Every pending request for this file is answered by the next store for it, even ones for other
      // timestamps: for example, requests for 5 and 7 followed by a store at 7 give 7 a Success and 5
      // IrrelevantTimestamp(5, 7).
      for (request in requests) {
        if (request.file !== file) continue
        if (request.stamp == timestamp)
          request.response.complete(TimestampedValue.Success(value, timestamp))
        else
          request.response.complete(TimestampedValue.IrrelevantTimestamp(request.stamp, timestamp))
      }
      // Cleared under the same lock so no request is completed twice or left waiting.
      requests.removeAll { it.file === file }
    }
  }


  /** Returns a completed [Deferred] with [TimestampedValue.Success] if the storage holds a value for [timestamp].
   * Otherwise registers a [Request] for [timestamp] whose response is completed by the next [store] call for [file]:
   * with [TimestampedValue.Success] if the stored timestamp matches, else with [TimestampedValue.IrrelevantTimestamp].
   * */
  @Suppress("UNCHECKED_CAST")
  protected suspend fun load(timestamp: Long, file: PsiFile): Deferred<TimestampedValue<T>> {
    // Checking storage and registering the request under one lock means a store cannot slip in
    // between and leave the request unanswered.
    return mutex.withLock {
      val result = storage.load(timestamp, file)
      if (result != null) {
        CompletableDeferred(TimestampedValue.Success(result, timestamp))
      }
      else {
        val request = Request<T>(timestamp)
        request.file = file
        requests.add(request)
        request.response
      }
    }
  }

  private class Request<T>(val stamp: Long) {
    val response: CompletableDeferred<TimestampedValue<T>> = CompletableDeferred()
    var file: PsiFile? = null
  }

  protected suspend fun load(file: PsiFile): Deferred<TimestampedValue<T>> {
    return load(getModificationStamp(file), file)
  }

  @Suppress("UNCHECKED_CAST")
  protected fun loadNonBlocking(timestamp: Long, file: PsiFile): TimestampedValue<T> {
    val result = storage.loadUnsafe(file)
    // With nothing stored, the stored timestamp is reported as -1.
    return if (result != null && result.second == timestamp) TimestampedValue.Success(result.first, timestamp) else TimestampedValue.IrrelevantTimestamp(timestamp,
                                                                                                                                                       result?.second ?: -1)
  }

  protected fun loadNonBlocking(file: PsiFile): TimestampedValue<T> {
    return loadNonBlocking(getModificationStamp(file), file)
  }
}
