package com.jetbrains.cidr.execution.debugger.memory

/**
 * Names one of the address spaces a debugger backend can read memory from.
 */
data class AddressQualifier(val presentableName: String, val description: String? = null)
