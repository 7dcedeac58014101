// Stand-in for the debugger back end's LLDBDriver (the LLDB engine, which would outgrow all its callers): the scripts LLDB is told to load for stepping.
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver

abstract class LLDBDriver(handler: DebuggerDriver.Handler) : DebuggerDriver(handler) {
  var autorunScriptName: String? = null
  var stepIntoClassName: String? = null
  var stepOverClassName: String? = null
  var stepOutClassName: String? = null
}
