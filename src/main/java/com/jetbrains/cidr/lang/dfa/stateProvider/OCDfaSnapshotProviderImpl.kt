/*
 * Stores and serves DFA snapshots per file and timestamp, backed by OCTimestampValueProviderBase
 * under the file key "DFA_SNAPSHOT". storeSnapshot blocks until the store completes, which also
 * answers pending loads for that file. The load methods either return a Deferred to wait on or
 * read the current stored value immediately.
 */
package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Deferred

class OCDfaSnapshotProviderImpl : OCTimestampValueProviderBase<OCDfaSnapshot>(fileKeyName = "DFA_SNAPSHOT"),
                                  OCDfaSnapshotProvider {
  override fun storeSnapshot(snapshot: OCDfaSnapshot, timestamp: Long, file: PsiFile) {
    // runBlockingCancellable lets this non-suspending override call the suspending store.
    runBlockingCancellable {
      store(snapshot, timestamp, file)
      val builder = StringBuilder()
      builder.append("Store dfa snapshot, file=${file.name},timestamp=$timestamp, success=${snapshot is OCDfaSnapshot.Success}")
      if (snapshot is OCDfaSnapshot.Fail) {
        builder.append(", reason=${snapshot.msg}")
      }
      LOG.debug(builder.toString())
    }
  }

  override suspend fun loadSnapshot(file: PsiFile, timestamp: Long): Deferred<TimestampedValue<OCDfaSnapshot>> {
    return load(timestamp, file)
  }


  override suspend fun loadSnapshot(file: PsiFile): Deferred<TimestampedValue<OCDfaSnapshot>> {
    return load(file)
  }

  override fun loadSnapshotNonBlocking(file: PsiFile): TimestampedValue<OCDfaSnapshot> {
    return loadNonBlocking(file)
  }

  companion object {
    private val LOG = Logger.getInstance(OCDfaSnapshotProviderImpl::class.java)
  }
}
