/*
 * Caches one value per PSI file in its user data, tagged with a timestamp; load returns it only
 * for a matching timestamp, loadUnsafe regardless.
 */
package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile

class OCTimestampValueStorage<T>(fileKeyName: String) {
  private data class OCResultWithTimeStamp<T>(val timestamp: Long, val data: T)

  /**
   * Every instance creates its own key, so instances never see each other's entries.
   */
  private val KEY = Key.create<OCResultWithTimeStamp<T>>(fileKeyName)

  fun store(value: T, timestamp: Long, file: PsiFile) {
    file.putUserData(KEY, OCResultWithTimeStamp(timestamp, value))
  }

  fun load(timestamp: Long, file: PsiFile): T? {
    return file.getUserData(KEY)?.takeIf {
      it.timestamp == timestamp
    }?.data
  }

  fun loadUnsafe(file: PsiFile): Pair<T, Long>? {
    val storage = file.getUserData(KEY) ?: return null
    return storage.data to storage.timestamp
  }
}
