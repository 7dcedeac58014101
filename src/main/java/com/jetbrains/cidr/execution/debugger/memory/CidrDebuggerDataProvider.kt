package com.jetbrains.cidr.execution.debugger.memory

import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

/**
 * A memory view data provider that reads the memory of a running debug [process].
 */
interface CidrDebuggerDataProvider {
  val process: CidrDebugProcess

  /** The address space the provider reads from; null for the default one. */
  val addressQualifier: AddressQualifier?
    get() = null

  /** Why the view's data cannot be changed, or null when it can. */
  fun readOnlyReason(): String? = CidrDebuggerBundle.message("debug.memory.view.modify.not.supported", "disassembly")

  /** The number of bytes the provider reads at once; entries of varying length are read byte-wise. */
  fun getBlockSize(): Int = 1
}
