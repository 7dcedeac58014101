package com.jetbrains.cidr.execution.debugger.memory

/**
 * An address together with the address space it lies in; a null qualifier means the default space.
 */
data class QualifiedAddress(val address: Address, val qualifier: AddressQualifier?) {
  /** The text that names the address: the qualifier's name and the address, or the address alone. */
  fun render(): String = if (qualifier == null) address.toString() else "${qualifier.presentableName}:$address"
}
