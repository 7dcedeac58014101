package com.jetbrains.cidr.execution.debugger.backend.features

import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.memory.AddressQualifier
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress

/**
 * A debugger backend whose addresses may carry a qualifier (an address space such as a segment)
 * reads memory references through this parser first.
 */
interface AddressQualifierSupport {
  /** The address the text names with its qualifier, or null when the text carries no qualifier the backend knows. */
  fun parseQualifiedAddress(text: String): QualifiedAddress?

  /** The memory of [range] in the address space [qualifier] names. */
  fun dumpMemory(range: AddressRange, qualifier: AddressQualifier): List<LLMemoryHunk>
}
