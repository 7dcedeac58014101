package com.jetbrains.cidr.execution.debugger.memory

/**
 * An address together with the address space it lies in; a null qualifier means the default space.
 */
data class QualifiedAddress(val address: Address, val qualifier: AddressQualifier?)
