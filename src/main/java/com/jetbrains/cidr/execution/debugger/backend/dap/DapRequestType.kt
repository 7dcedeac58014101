package com.jetbrains.cidr.execution.debugger.backend.dap

/**
 * The request that starts debugging: the adapter launches the program or attaches to a running one.
 */
enum class DapRequestType {
  LAUNCH,
  ATTACH
}
