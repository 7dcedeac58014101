package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.psi.PsiFile
import kotlinx.coroutines.Deferred

/**
 * Application service that keeps the latest DFA snapshot of each file.
 */
interface OCDfaSnapshotProvider {
  fun storeSnapshot(snapshot: OCDfaSnapshot, timestamp: Long, file: PsiFile)

  suspend fun loadSnapshot(file: PsiFile, timestamp: Long): Deferred<TimestampedValue<OCDfaSnapshot>>

  suspend fun loadSnapshot(file: PsiFile): Deferred<TimestampedValue<OCDfaSnapshot>>

  fun loadSnapshotNonBlocking(file: PsiFile): TimestampedValue<OCDfaSnapshot>
}
