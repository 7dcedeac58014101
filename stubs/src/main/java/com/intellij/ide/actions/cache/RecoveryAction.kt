// Stand-in for the host platform's RecoveryAction: a step of the "Repair IDE" cache recovery.
package com.intellij.ide.actions.cache

import java.util.concurrent.CompletableFuture

interface RecoveryAction {
  val performanceRate: Int

  val presentableName: String

  val actionKey: String

  fun canBeApplied(recoveryScope: RecoveryScope): Boolean = true

  fun perform(recoveryScope: RecoveryScope): CompletableFuture<AsyncRecoveryResult>

  /** Waits for [perform] and gives the problems it found. */
  fun performSync(recoveryScope: RecoveryScope): MutableList<CacheInconsistencyProblem> =
    perform(recoveryScope).get().problems.toMutableList()
}
