/*
 * Enumerates three connection modes: remote, extended remote, or custom script.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver

enum class ConnectionMode {
  REMOTE,
  EXTENDED_REMOTE,
  CUSTOM_SCRIPT
}
