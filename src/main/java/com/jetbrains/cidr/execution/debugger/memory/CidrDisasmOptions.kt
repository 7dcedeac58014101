package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.xdebugger.XDebugSession

/**
 * The options of the disassembly view of [session]: it offers no choices of its own, the document is shown as loaded.
 */
class CidrDisasmOptions(private val session: XDebugSession) : CidrMemoryDocOptions
