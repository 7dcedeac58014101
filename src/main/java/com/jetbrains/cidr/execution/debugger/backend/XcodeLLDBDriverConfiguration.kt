package com.jetbrains.cidr.execution.debugger.backend

import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration

/**
 * The LLDB of the selected Xcode; [toolchainVersion] names the Swift toolchain version the debugged code was built
 * with when it differs from the compiler's default (null otherwise).
 */
open class XcodeLLDBDriverConfiguration(val toolchainVersion: String?) : LLDBDriverConfiguration()
