// Stand-in for the host platform's UIExperiment: whether the new debugger tool window layout is switched on (a registry flag).
package com.intellij.execution.ui

import com.intellij.openapi.util.registry.Registry

object UIExperiment {
  @JvmStatic
  fun isNewDebuggerUIEnabled(): Boolean = Registry.`is`("debugger.new.tool.window.layout", false)
}
