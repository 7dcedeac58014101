package com.jetbrains.cidr.execution.debugger.backend

/**
 * A named group of registers ("General Purpose Registers", "Floating Point Registers", ...) as shown in the registers view.
 * Open for drivers that keep more about each set; two sets are equal when their names and register names are.
 */
open class LLRegisterSet(val name: String, val registers: List<String>) {
  override fun equals(other: Any?): Boolean =
    this === other || other is LLRegisterSet && name == other.name && registers == other.registers

  override fun hashCode(): Int = 31 * name.hashCode() + registers.hashCode()

  override fun toString(): String = "LLRegisterSet(name=$name, registers=$registers)"

  operator fun component1(): String = name

  operator fun component2(): List<String> = registers
}
