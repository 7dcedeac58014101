package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress

class DapAddress(
  val memoryReference: CharSequence?, // e.g. "0x5625edcb5c00"
  qualifierSupport: AddressQualifierSupport?
) {
  /**
   * Parsed once at construction. A NumberFormatException is stored rather than thrown, so building
   * from bad text never fails for that reason.
   */
  private val parsed: Result<QualifiedAddress?> =
    try {
      Result.success(memoryReference?.let { parseMemoryReference(it, qualifierSupport) })
    } catch (e: NumberFormatException) {
      Result.failure(e)
    }

  val qualifiedAddress: QualifiedAddress?
    get() = parsed.getOrNull()

  // FIXME: consider renaming it (for more convenience) as well as the others that do not throw but return null
  fun toUnsignedLongSafe(): Long? = qualifiedAddress?.address?.unsignedLongValue

  fun toAddress(): Address {
    // Rethrows the stored parse error. An absent reference gives Address.NULL.
    return parsed.getOrThrow()?.address ?: Address.NULL
  }

  // Falls back to [Address.NULL] when the reference is absent or could not be parsed.
  fun toAddressSafe(): Address = qualifiedAddress?.address ?: Address.NULL
}
