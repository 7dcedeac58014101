package com.jetbrains.cidr.cpp.toolchains

import org.jetbrains.annotations.ApiStatus

/** Provides notifications about the changes in the list of debuggers. */
@ApiStatus.Experimental
@ApiStatus.Internal
interface CLionToolchainDebuggerListener {
  /**
   * Called after the set of available debuggers changes, so cached lists can be refreshed.
   */
  fun debuggersUpdated()
}
