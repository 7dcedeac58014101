/*
 * Holds a per-file DFA result: either the provider with its settings, or a failure message.
 */
package com.jetbrains.cidr.lang.dfa.stateProvider

import com.jetbrains.sourceglider.ManagerInstancesProvider

sealed class OCDfaSnapshot {
  class Success(
    val provider: ManagerInstancesProvider,
    val contextSensitivity: Boolean,
    val options: Map<*, *>,
  ) : OCDfaSnapshot()

  class Fail(val msg: String) : OCDfaSnapshot()
}
