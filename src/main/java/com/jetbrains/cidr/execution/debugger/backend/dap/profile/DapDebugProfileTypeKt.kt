/*
 * Defines the allowed DAP debugger port bounds.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

const val DAP_DEBUGGER_MIN_PORT = 1024L
const val DAP_DEBUGGER_MAX_PORT = 65535L
/**
 * Inclusive, so 1024 and 65535 both pass.
 */
val DAP_DEBUGGER_PORT_RANGE = DAP_DEBUGGER_MIN_PORT.toInt()..DAP_DEBUGGER_MAX_PORT.toInt()
