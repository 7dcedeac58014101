package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

/**
 * A microcontroller chosen in the wizard's device tree, known by its MCU name.
 */
class Device(val mcuName: String) {
  override fun toString(): String = mcuName
}
