package com.jetbrains.cidr.execution.debugger.backend

/**
 * A named group of registers ("General Purpose Registers", "Floating Point Registers", ...) as shown in the registers view.
 */
data class LLRegisterSet(val name: String, val registers: List<String>)
