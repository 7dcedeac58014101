package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

/**
 * The RTOS kinds the GDB integration can detect; the names are the ones the import script's `$rtos_init` takes and
 * answers with.
 */
enum class RtosType {
  FREERTOS,
  ZEPHYR,
  AZURE
}
