// Stand-in for the host platform's AsyncRecoveryResult: the scope a recovery action ran on and the problems it found.
package com.intellij.ide.actions.cache

class AsyncRecoveryResult(val scope: RecoveryScope, val problems: List<CacheInconsistencyProblem>)
