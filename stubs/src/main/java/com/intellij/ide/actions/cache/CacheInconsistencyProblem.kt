// Stand-in for the host platform's CacheInconsistencyProblem: a problem a recovery action found.
package com.intellij.ide.actions.cache

interface CacheInconsistencyProblem {
  val message: String
}
